/*
 * Drives the connection overlay through show, shake, orientation and hide under a paused
 * Robolectric choreographer, stepping the main looper so animations advance frame by frame. The
 * helpers frameByFrame and idleFor are also used by the hold-steady tests, and frameByFrame must
 * run before the activity is set up.
 */
package com.google.atap.tango.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.atap.tango.uxsupportlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLayoutTest {
    /**
     * Animation frames come every 16 ms of the host's clock, and only as it advances. Set before
     * the activity is.
     */
    static void frameByFrame() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Advances the clock frame by frame, running what falls due. */
    static void idleFor(long millis) {
        // Each step is at most 16 ms and the last step is the remainder: 1500 ms runs 93 steps of
        // 16 ms and one of 12 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
        }
    }

    @Test
    public void overlayShowsShakeFeedbackAndOrientationAndHides() {
        frameByFrame();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConnectionLayout layout = new ConnectionLayout(activity);
        activity.setContentView(layout);
        idleFor(16);
        TextView title = layout.findViewById(R.id.connection_layout_title);
        View bubbles = layout.findViewById(R.id.bubble_level_group);
        View okBubble = layout.findViewById(R.id.bubble_level_ok);
        String still = activity.getString(R.string.connection_layout_message_still);
        String tight = activity.getString(R.string.connection_layout_message_tight);
        assertEquals("starts hidden", View.GONE, layout.getVisibility());
        assertFalse(layout.isShowing());

        // Shakes and orientation changes before show leave the title and bubbles as they were.
        layout.onShakeDetected();
        layout.onDeviceOrientationChanged(45);
        assertEquals("nothing reacts while hidden", tight, title.getText().toString());
        assertEquals(View.GONE, bubbles.getVisibility());

        layout.show(true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        layout.onDeviceOrientationChanged(45);
        assertEquals(View.VISIBLE, bubbles.getVisibility());
        // At 45 degrees the OK bubble moves 20 px down and is fully transparent.
        assertEquals("45 degrees: half way down", 20, okBubble.getTranslationY(), 0);
        assertEquals(0, okBubble.getAlpha(), 1e-6);

        layout.onShakeDetected();
        assertEquals(still, title.getText().toString());
        // The still message lasts past 1500 ms and gives way to the tight message by 2500 ms.
        idleFor(1500);
        assertEquals(still, title.getText().toString());
        idleFor(1000);
        assertEquals("the shake has wound down", tight, title.getText().toString());

        // show(false) hides the bubble level and keeps it hidden through later orientation
        // changes.
        layout.show(false);
        assertEquals(View.GONE, bubbles.getVisibility());
        layout.onDeviceOrientationChanged(10);
        assertEquals(View.GONE, bubbles.getVisibility());

        // The animated hide keeps the layout visible until it ends, within 600 ms, then sets it
        // gone and restores alpha to 1; the unanimated hide takes effect at once.
        layout.hide(true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        idleFor(600);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(1, layout.getAlpha(), 0);
        layout.show(false);
        layout.hide(false);
        assertEquals(View.GONE, layout.getVisibility());
        assertTrue(!layout.isShowing());
    }
}
