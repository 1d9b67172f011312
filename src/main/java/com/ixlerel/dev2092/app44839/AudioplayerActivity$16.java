package com.ixlerel.dev2092.app44839;

/**
 * Listener for loading one AudioItem. A loaded track is passed on together with that item.
 */
final class AudioplayerActivity$16 implements AudioLoader.Listener {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        AudioplayerActivity.access$3300(this.player, this.item, loadedTrack);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message. Every other code is ignored.
        if (i == -3 || i == -1) {
            this.player.errorMessage = str;
        }
    }
}
