package quasatix.five.books.of.moses.part2;

final class Audio615883$16 implements CacheLoaderTask.LoadCallback {
    final /* synthetic */ Audio615883 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio615883$16(Audio615883 audio615883, AudioItem audioItem) {
        this.this$0 = audio615883;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(String selectedTrackUrl, int sourceUrlType) {
        // only the -3 and -1 result types are recorded
        if (sourceUrlType != -3 && sourceUrlType != -1) {
            return;
        }
        // Any other result type leaves lastBadHtml unchanged.
        this.this$0.lastBadHtml = selectedTrackUrl;
    }

    @Override
    public final void onError(PlayerError playerError) {
        // Errors are passed on together with the item that was being loaded.
        this.this$0.showTrackInfo(this.val$item, playerError);
    }
}
