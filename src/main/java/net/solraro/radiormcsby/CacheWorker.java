/*
 * Gives the cache workers their shared setup: an optional foreground notification in onCreate, a
 * cancelled flag raised when the service is destroyed, and reply and send for answering by local
 * broadcast. Subclasses check cancelled inside their loops.
 */
package net.solraro.radiormcsby;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the audio cache's workers: each handles its intents one at a time off the main
 * thread and answers by local broadcast. A worker stopped while it works is cancelled.
 */
abstract class CacheWorker extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;
    /**
     * Workers started with startForegroundService must enter the foreground.
     */
    private final boolean foreground;

    CacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            // Entered as soon as the service is created, before any intent is handled.
            startForeground(R.id.audio_download_notification, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Set before the superclass tears down, so a running loop sees it at its next check and
        // returns.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast of action with category DEFAULT and the request's extras.
     */
    static Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers can match a reply to its request.
        intent.putExtras(request);
        return intent;
    }

    final void send(Intent intent) {
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
