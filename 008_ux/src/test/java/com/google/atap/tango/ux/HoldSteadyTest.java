/*
 * Checks the hold-steady animations. A shake fades the OK frame to the error frame and swings the
 * bubble level until shaking stops and the swing winds down, and reset ends it at once. A shake
 * during the wind-down doesn't change the connection title again. The traces sit side by side on a
 * phone screen, and the frame view draws green or red by its alpha.
 */
package com.google.atap.tango.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.atap.tango.uxsupportlibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** 009_ux runs this test on its own component and frame. */
@RunWith(RobolectricTestRunner.class)
public class HoldSteadyTest {
    Activity activity;

    /**
     * Runs before each test, so every activity is created with frames paused at 16 ms steps.
     */
    @Before
    public void frameByFrame() {
        ConnectionLayoutTest.frameByFrame();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void shakeSwingsTheFrameAndWindsDownOnceShakingStops() {
        HoldSteadyComponent component = new HoldSteadyComponent(activity);
        HoldSteadyFrameView frame = component.findViewById(R.id.frame);
        View bubbles = component.findViewById(R.id.bubble_level_group);
        component.shakeDetected();
        ConnectionLayoutTest.idleFor(300);
        // 300 ms after one shake, the frame is fully faded and the level has swung to 30 degrees.
        assertEquals("the OK frame fades out", 0, frame.getAlpha(), 0);
        assertEquals("swung right", 30, bubbles.getRotation(), 0.5);
        for (int i = 0; i < 4; i++) {
            component.shakeDetected();
            ConnectionLayoutTest.idleFor(200);
            // Shakes every 200 ms keep the swing within plus or minus 30 degrees.
            assertTrue("full swings while shaken", Math.abs(bubbles.getRotation()) <= 30);
        }
        // Left alone for 2500 ms, the swing winds down to 0 and the frame is opaque again.
        ConnectionLayoutTest.idleFor(2500);
        assertEquals("OK again once wound down", 1, frame.getAlpha(), 0);
        assertEquals(0, bubbles.getRotation(), 0.5);

        component.shakeDetected();
        ConnectionLayoutTest.idleFor(100);
        // reset mid-swing puts alpha and rotation back at once, and no swing resumes over the next
        // second.
        component.reset();
        assertEquals(1, frame.getAlpha(), 0);
        assertEquals(0, bubbles.getRotation(), 0);
        ConnectionLayoutTest.idleFor(1000);
        assertEquals("reset stops the swing", 0, bubbles.getRotation(), 0);
    }

    @Test
    public void aShakeDuringTheWindDownKeepsTheShakeGoing() {
        ConnectionLayout layout = new ConnectionLayout(activity);
        activity.setContentView(layout);
        ConnectionLayoutTest.idleFor(16);
        layout.show(false);
        // Records each text the title takes, to show whether the second shake at 800 ms changes
        // it.
        List<String> titles = new ArrayList<>();
        ((TextView) layout.findViewById(R.id.connection_layout_title)).addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        titles.add(s.toString());
                    }
                });
        layout.onShakeDetected();
        ConnectionLayoutTest.idleFor(800);
        layout.onShakeDetected();
        // There is only one change: the title went to the still message and stayed there.
        assertEquals("only the start of the shake",
                java.util.Arrays.asList(activity.getString(R.string.connection_layout_message_still)),
                titles);
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-xhdpi")
    public void tracesLieBesideTheFrameOnAPhoneScreen() {
        HoldSteadyComponent component = new HoldSteadyComponent(activity);
        int[] ids = {R.id.trace_left_2, R.id.trace_left_1, R.id.frame, R.id.trace_right_1,
                R.id.trace_right_2};
        for (int id : ids) {
            // All five views are made visible before layout so each is measured and placed.
            component.findViewById(id).setVisibility(View.VISIBLE);
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(640, width);
        component.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        component.layout(0, 0, width, 1280);
        int right = 0;
        // Each view must start at or after the previous one's right edge, in the order of ids, and
        // the last one must end inside the screen.
        for (int id : ids) {
            View view = component.findViewById(id);
            assertTrue("left to right, apart: " + view, view.getLeft() >= right);
            right = view.getRight();
        }
        assertTrue(right <= width);
    }

    /**
     * Lays the view out at 300 x 300, draws it into a bitmap and returns the centre pixel.
     */
    static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 300, 300);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(150, 150);
    }

    @Test
    public void frameDrawsTheOkFrameOverTheErrorFrameByItsAlpha() {
        HoldSteadyFrameView frame = new HoldSteadyFrameView(activity);
        assertEquals("OK is green", 0xFF4CAF50, centre(frame));
        frame.setAlpha(0);
        assertEquals("error is red", 0xFFF44336, centre(frame));
        frame.setAlpha(0.5f);
        // The alpha is kept in steps of 1/255, so 0.5 reads back as 127/255.
        assertEquals(127 / 255f, frame.getAlpha(), 0);
        // setAlpha doesn't fade the view itself: its transition alpha stays at 1.
        assertEquals("the view itself stays opaque", 1, frame.getTransitionAlpha(), 0);
        frame.setRotation(45);
        // The rotation reads back as 0, yet the drawing still changes, and the centre is no longer
        // pure red.
        assertEquals(0, frame.getRotation(), 0);
        assertNotEquals(0xFFF44336, centre(frame));
    }
}
