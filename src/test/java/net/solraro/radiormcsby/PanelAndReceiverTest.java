/*
 * Robolectric tests checking three behaviours: SlidingPanel's hide animation runs for its duration
 * attribute before the view becomes GONE, the panel's GONE visibility survives a save and restore
 * through a Parcel, and SoundboardIntentReceiver is declared in the manifest and accepts a
 * broadcast. Every panel comes from the panel helper, using the shared context.
 */
package net.solraro.radiormcsby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SlidingPanel, and SoundboardIntentReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelAndReceiverTest {
    private final Context context = AndroidHost.context();

    /**
     * A null duration builds an empty attribute set so the panel's default applies; otherwise the
     * string is set as R.attr.duration.
     */
    private SlidingPanel panel(String duration) {
        return new SlidingPanel(context, duration == null ? Robolectric.buildAttributeSet().build()
                : Robolectric.buildAttributeSet().addAttribute(R.attr.duration, duration).build());
    }

    @Test
    public void hideFadesThePanelOutOverItsDuration() {
        SlidingPanel panel = panel("500");
        panel.hide();
        // hide() attaches an animation to the view, and calling getTransformation by hand drives
        // it: the first call at 1000 fixes the start time, so a 500 ms duration ends at 1500.
        Animation fade = panel.getAnimation();
        fade.getTransformation(1000, new Transformation());
        fade.getTransformation(1499, new Transformation());
        // At 1499 one millisecond is still left, so the panel stays VISIBLE; only the call at 1500
        // finishes the fade and sets GONE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1500, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());

        SlidingPanel plain = panel(null);
        plain.hide();
        // With no duration attribute the test expects a 300 ms fade.
        assertEquals(300, plain.getAnimation().getDuration());
    }

    @Test
    public void visibilityOutlivesSavedState() {
        SlidingPanel panel = panel(null);
        panel.setVisibility(View.GONE);
        Parcel parcel = Parcel.obtain();
        panel.onSaveInstanceState().writeToParcel(parcel, 0);
        // The parcel is rewound to 0 so CREATOR reads from the start of what onSaveInstanceState
        // wrote rather than past its end.
        parcel.setDataPosition(0);
        Parcelable state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        SlidingPanel restored = panel(null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void receiverIsDeclaredAndAcceptsBroadcasts() throws PackageManager.NameNotFoundException {
        // getReceiverInfo throws NameNotFoundException for an undeclared component, so this line
        // fails if the receiver is missing from the manifest.
        assertNotNull(context.getPackageManager().getReceiverInfo(new ComponentName(context, SoundboardIntentReceiver.class), 0));
        Intent intent = new Intent("any");
        new SoundboardIntentReceiver().onReceive(context, intent);
        // The receiver is expected to leave the intent's action unchanged.
        assertEquals("any", intent.getAction());
    }
}
