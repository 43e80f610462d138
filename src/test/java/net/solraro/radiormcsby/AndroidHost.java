/*
 * A test helper that drives Robolectric as the app's runtime. newProcess clears static state,
 * listen collects local broadcasts, and runStartedServices drains the queue of started services,
 * running each until it stops itself. Broadcasts sent by services reach the listen list only when
 * the main looper is idled, which waitFor and runStartedServices do on every pass.
 */
package net.solraro.radiormcsby;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs the services that the app started and delivers local
 * broadcasts.
 */
final class AndroidHost {
    private AndroidHost() {
    }

    /**
     * Each test is a new process of the app: the static state of the last one is dropped.
     */
    static AndroidHost newProcess() {
        // Clears the LocalBroadcastManager singleton so that receivers registered by an earlier
        // test don't get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // These fields are cleared by name through reflection, so renaming them in the services
        // breaks every test here.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.class, "loadedPlaylist", null);
        AudioService.setPlaylist(null);
        return new AndroidHost();
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Records the local broadcasts of the given actions, in order.
     */
    List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With DEFAULT in the filter, intents that carry that category still match; intents with
        // no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The returned list is live: it grows as broadcasts are delivered, not when listen
        // returns.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent last(List<Intent> received, String action) {
        // Keeps overwriting, so the latest match wins; the result is null when none came.
        Intent result = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                result = intent;
            }
        }
        return result;
    }

    /**
     * Runs each service that the app started, in turn, each to its end, with the broadcasts it
     * sends delivered; those that the receivers start run too.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent next;
        // getNextStartedService removes the intent it returns, so the loop also runs services
        // started by the ones it runs, and it ends when none remain.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // Needs an explicit component; an intent without one fails here.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                ServiceController<? extends Service> controller = Robolectric.buildService(type, next).create().startCommand(0, 1);
                // Each service must call stopSelf within waitFor's ten seconds, or the test fails.
                waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
                // Delivers the broadcasts posted while the service was finishing.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Delivers what the main looper holds until the condition holds, for up to ten seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before testing, so broadcasts that are already posted count toward the
            // condition on the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends at the first check past the deadline.
                fail("timed out");
            }
            try {
                // The short sleep lets worker threads make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
