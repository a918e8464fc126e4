package com.google.atap.tango.ux;

import android.os.SystemClock;

/**
 * An exception handler which waits a certain amount of time before raising an exception.
 */
class DelayExceptionHandler extends BaseExceptionHandler {

    /** Default number of 'ms' a detected exception must persist before it is raised */
    private final static long DEFAULT_EXCEPTION_DELAY_IN_MS = 5000;

    private long mExceptionDelayMs;
    private boolean mDetected = false;
    private long mLastExceptionTime;

    public DelayExceptionHandler() {
        this(DEFAULT_EXCEPTION_DELAY_IN_MS);
    }

    /**
     * Creates a new delay exception handler.
     * @param delayMilliseconds The time before an exception is raised after it has been detected.
     */
    public DelayExceptionHandler(long delayMilliseconds) {
        mExceptionDelayMs = delayMilliseconds;
    }

    @Override
    public void exceptionDetected(TangoExceptionInfo exceptionDescription) {
        // Repeated detections keep the first timestamp, so the delay counts from the first
        // detection since the last dismissal or reset.
        if (mDetected) {
            return;
        }

        mDetected = true;
        mLastException = exceptionDescription;
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or stretch the delay.
        mLastExceptionTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void exceptionDismissed() {
        mDetected = false;
    }

    @Override
    public boolean raiseException() {
        // An exception is raised at most once until it is hidden or reset.
        if (mRaised) {
            return false;
        }

        // Strictly longer than the delay: with the default 5000 ms and detection at t=10000, it
        // raises at the first call after t=15000.
        if (mDetected &&
                (SystemClock.elapsedRealtime() - mLastExceptionTime) > mExceptionDelayMs) {
            mRaised = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean hideException() {
        // Hides only an exception that was raised and has since been dismissed.
        if (mRaised && !mDetected) {
            mRaised = false;
            return true;
        }

        return false;
    }

    @Override
    public void reset() {
        mRaised = false;
        mLastException = null;
        mDetected = false;
    }

    @Override
    public long getExceptionTimeFrame() {
        return 0;
    }
}
