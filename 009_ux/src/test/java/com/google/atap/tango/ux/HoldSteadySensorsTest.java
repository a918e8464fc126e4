package com.google.atap.tango.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.google.atap.tango.uxsupportlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoldSteadySensorsTest {
    /** This version never enables its bubble level, so it listens to no sensor. */
    @Test
    public void bubbleLevelStaysOffAndItsSensorsUnheard() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HoldSteadyComponent component = new HoldSteadyComponent(activity);
        activity.setContentView(component);
        shadowOf(Looper.getMainLooper()).idle();
        component.setVisibility(View.GONE);
        component.setVisibility(View.VISIBLE);
        assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners()
                .isEmpty());
        component.shakeDetected();
        component.setVisibility(View.GONE);
        HoldSteadyFrameView frame = component.findViewById(R.id.frame);
        assertEquals("hiding resets", 1, frame.getAlpha(), 0);
        assertEquals(View.GONE, component.findViewById(R.id.bubble_level_group).getVisibility());
    }
}
