package com.ixlerel.dev2092.app44839;

/*package*/ final class Audioplayer_1577377900_3e2e3a950a_529a36a9aa$16 implements AudioLoader.AudioLoadListener {
    final /* synthetic */ Audioplayer_1577377900_3e2e3a950a_529a36a9aa this$0;
    final /* synthetic */ AudioItem val$item;

    /*package*/ Audioplayer_1577377900_3e2e3a950a_529a36a9aa$16(Audioplayer_1577377900_3e2e3a950a_529a36a9aa audio_player, AudioItem audioItem) {
        this.this$0 = audio_player;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack track) {
        // Passes the loaded track, together with the captured item, to the player.
        Audioplayer_1577377900_3e2e3a950a_529a36a9aa.access$3300(this.this$0, this.val$item, track);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the result text in lastBadHtml. All other errors are
        // ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = result;
        }
    }
}
