/*
 * Broadcast receiver whose onReceive does nothing, so each broadcast delivered to it is ignored.
 */
package net.solraro.radiormcsby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally empty.
    }
}
