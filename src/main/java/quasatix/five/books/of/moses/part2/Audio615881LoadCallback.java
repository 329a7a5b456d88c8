package quasatix.five.books.of.moses.part2;

/**
 * Only codes UNREADABLE_PAGE and NO_STATUS_PAGE keep the url, storing it on outer as noStatusPageUrl.
 * Any other code drops it. onStatus shows the track info together with the status.
 */
final class Audio615881LoadCallback implements StreamStatusTask.LoadCallback {
  final Audio615881 outer;
  final AudioItem item;
  
  Audio615881LoadCallback(Audio615881 outer, AudioItem item) { 
      this.outer = outer;
      this.item = item;
  }
  
  @Override
  public final void onResult(String url, int code) {
      if (code == StreamStatusTask.UNREADABLE_PAGE || code == StreamStatusTask.NO_STATUS_PAGE)
          outer.noStatusPageUrl = url;
  }

  @Override
  public final void onStatus(StreamStatus status) {
      outer.showTrackInfo(item, status);
  }
}
