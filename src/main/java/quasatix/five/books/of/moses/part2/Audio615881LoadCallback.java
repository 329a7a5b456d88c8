package quasatix.five.books.of.moses.part2;

/**
 * Only error codes -3 and -1 keep the returned data, storing it on outer as lastBadHtml. Any other
 * code drops it. onError shows the track info together with the error.
 */
final class Audio615881LoadCallback implements CacheLoaderTask.LoadCallback {
  final Audio615881 outer;
  final AudioItem item;
  
  Audio615881LoadCallback(Audio615881 outer, AudioItem item) { 
      this.outer = outer;
      this.item = item;
  }
  
  @Override
  public final void onResult(String data, int error) {
      if (error == -3 || error == -1)
          outer.lastBadHtml = data;
  }

  @Override
  public final void onError(PlayerError error) {
      outer.showTrackInfo(item, error);
  }
}
