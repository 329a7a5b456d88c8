package quasatix.five.books.of.moses.part2;

final class Audio615883$18 implements Runnable {
    final /* synthetic */ Audio615883 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio615883$18(Audio615883 audio615883, AudioItem audioItem) {
        this.this$0 = audio615883;
        this.val$item = audioItem;
    }

    /**
     * Used when no track info is available. Only the item's title and description are shown, and
     * every other field is blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateDescriptionLinks();
        // Set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
