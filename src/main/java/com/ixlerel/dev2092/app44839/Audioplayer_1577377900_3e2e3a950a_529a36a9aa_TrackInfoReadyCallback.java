package com.ixlerel.dev2092.app44839;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoReadyCallback implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1577377900_3e2e3a950a_529a36a9aa this$0;
    final /* synthetic */ AudioItem val$item;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa_TrackInfoReadyCallback(Audioplayer_1577377900_3e2e3a950a_529a36a9aa audio_player, AudioItem audioItem) {
        this.this$0 = audio_player;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Closes dialog 3 before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearLoadingState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from the previous track are not
        // shown.
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, because this path provides no value for it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.removeDialog(2);
        this.this$0.showDialog(2);
    }
}
