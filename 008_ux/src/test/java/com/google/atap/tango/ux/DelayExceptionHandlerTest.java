/*
 * Checks that a delay handler raises an exception only after it has been detected for longer than
 * the delay, and then only once. It also checks that the exception is hidden once after dismissal
 * and forgotten on reset.
 */
package com.google.atap.tango.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayExceptionHandlerTest {
    @Test
    public void exceptionIsRaisedOnceAfterTheDelayAndHiddenAfterDismissal() {
        DelayExceptionHandler handler = new DelayExceptionHandler(1000);
        TangoExceptionInfo info = new TangoExceptionInfo();
        handler.exceptionDetected(info);
        assertEquals(info, handler.mLastException);
        // The clock is set to the uptime plus a step, so it moves forward by that step.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        assertFalse("not longer than the delay yet", handler.raiseException());
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1);
        // Detecting again at 1001 ms keeps the first detection time, so the exception is raised at
        // once.
        handler.exceptionDetected(new TangoExceptionInfo());
        assertTrue(handler.raiseException());
        assertFalse("once", handler.raiseException());
        assertFalse("still detected", handler.hideException());
        handler.exceptionDismissed();
        assertTrue(handler.hideException());
        assertFalse(handler.hideException());
        assertEquals(0, handler.getExceptionTimeFrame());

        handler.exceptionDetected(info);
        // After reset there is nothing to raise, even 5000 ms later.
        handler.reset();
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 5000);
        assertFalse(handler.raiseException());
        assertEquals(null, handler.mLastException);
    }
}
