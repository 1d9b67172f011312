/*
 * A broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.ixlerel.dev2092.app44839;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
    }
}
