/*
 * Passes each stream status for one item to the outer object's showTrackInfo, and records the url
 * for two page-failure result codes.
 */
package quasatix.five.books.of.moses.part2;

final class TrackInfoLoadCallback implements StreamStatusTask.LoadCallback {
	final AudioItem item;
	final Audio615891 outer;

	TrackInfoLoadCallback(Audio615891 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatus(StreamStatus status) {
		outer.showTrackInfo(item, status);
	}

	/**
	 * Any other code returns early and leaves noStatusPageUrl as it was.
	 */
	@Override
	public final void onResult(String url, int code) {
		// Only codes UNREADABLE_PAGE and NO_STATUS_PAGE record the url.
		if (code != StreamStatusTask.UNREADABLE_PAGE && code != StreamStatusTask.NO_STATUS_PAGE) {
			return;
		}
		outer.noStatusPageUrl = url;
	}

}
