/*
 * Checks that the connection overlay has sensor listeners only while it is shown, moves its bubble
 * level with the device orientation, and shows a shake message that gives way to the tight message
 * once 2.5 s of frames have passed. ConnectionLayoutTest.frameByFrame runs before the activity is
 * built, so animation frames come only when idleFor advances the clock. A single layout instance
 * is driven from hidden to shown and back to hidden.
 */
package com.google.atap.tango.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.google.atap.tango.uxsupportlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class HoldSteadySensorsTest {
    /** The overlay runs this version's component, which hears the sensors for its bubble level. */
    @Test
    public void overlayWithTheBubbleLevelHearsTheSensorsWhileShown() {
        ConnectionLayoutTest.frameByFrame();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConnectionLayout layout = new ConnectionLayout(activity);
        activity.setContentView(layout);
        // Lets one 16 ms frame pass before any view is read or any call is made.
        ConnectionLayoutTest.idleFor(16);
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        View bubbles = layout.findViewById(R.id.bubble_level_group);
        TextView title = layout.findViewById(R.id.connection_layout_title);
        String tight = activity.getString(R.string.connection_layout_message_tight);
        int max = activity.getResources().getDimensionPixelOffset(
                R.dimen.hold_steady_bubble_level_max_y);
        // No listener exists before show, so registering belongs to show, not to construction or
        // attachment.
        assertTrue(sensors.getListeners().isEmpty());

        layout.show(true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, bubbles.getVisibility());
        assertFalse("registered while shown", sensors.getListeners().isEmpty());
        // An orientation in -90..90 maps linearly onto -max..max. For 36: (36 + 90) / 180 = 0.7,
        // and 0.7 * 2 * max - max = 0.4 * max.
        layout.onDeviceOrientationChanged(36);
        assertEquals((36 + 90) / 180f * 2 * max - max,
                layout.findViewById(R.id.bubble_level_ok).getTranslationY(), 1e-4);

        layout.onShakeDetected();
        assertEquals(activity.getString(R.string.connection_layout_message_still),
                title.getText().toString());
        // The check after 2500 ms holds only if the still message lasts less than 2.5 s of frames.
        ConnectionLayoutTest.idleFor(2500);
        assertEquals(tight, title.getText().toString());

        // hide(false) is followed at once by the GONE check, and the listeners are already
        // unregistered at that point.
        layout.hide(false);
        assertEquals(View.GONE, layout.getVisibility());
        assertTrue("unregistered once hidden", sensors.getListeners().isEmpty());
    }
}
