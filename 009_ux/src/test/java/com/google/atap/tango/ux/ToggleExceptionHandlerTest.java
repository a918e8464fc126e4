/*
 * Exercises ToggleExceptionHandler's one-shot flags. raiseException is true once per detection and
 * hideException is true once per dismissal. reset clears the pending raise and the stored
 * mLastException.
 */
package com.google.atap.tango.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToggleExceptionHandlerTest {
    @Test
    public void exceptionIsRaisedWhileDetectedAndHiddenOnceDismissed() {
        ToggleExceptionHandler handler = new ToggleExceptionHandler();
        assertFalse(handler.raiseException());
        TangoExceptionInfo info = new TangoExceptionInfo();
        handler.exceptionDetected(info);
        assertEquals(info, handler.mLastException);
        assertTrue(handler.raiseException());
        // A second raise without a new detection is false, so a caller sees each exception only
        // once.
        assertFalse("once", handler.raiseException());
        assertFalse("still detected", handler.hideException());
        handler.exceptionDismissed();
        assertTrue(handler.hideException());
        assertFalse(handler.hideException());
        // A handler built with no arguments reports a time frame of 0.
        assertEquals(0, handler.getExceptionTimeFrame());

        handler.exceptionDetected(info);
        handler.reset();
        assertFalse(handler.raiseException());
        assertNull(handler.mLastException);
    }
}
