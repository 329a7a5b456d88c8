package quasatix.five.books.of.moses.part2;

/**
 * Forwards track-info load results for one AudioItem to the Audio615891 that created this
 * callback.
 */
final class TrackInfoLoadCallback implements CacheLoaderTask.LoadCallback {
	final AudioItem item;
	final Audio615891 outer;

	TrackInfoLoadCallback(Audio615891 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(PlayerError result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onResult(String loadedIconFileName, int trackId) {
		// Only codes -3 and -1 record the string.
		if (trackId != -3 && trackId != -1) {
			return;
		}
		outer.lastBadHtml = loadedIconFileName;
	}

}
