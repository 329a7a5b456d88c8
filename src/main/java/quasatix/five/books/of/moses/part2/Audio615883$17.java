package quasatix.five.books.of.moses.part2;

final class Audio615883$17 implements TrackCallback {
    final /* synthetic */ Audio615883 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio615883$17(Audio615883 audio615883, AudioItem audioItem) {
        this.this$0 = audio615883;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Title and description always come from the item. With no info, artist, album and year
        // are set to empty strings rather than kept from an earlier track.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared for this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateDescriptionLinks();
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
