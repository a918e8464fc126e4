package com.google.atap.tango.ux;

/**
 * Decides when a detected exception is raised to the user and when it is hidden again.
 */
abstract class BaseExceptionHandler {
    /** Whether the exception is raised now. */
    protected boolean mRaised = false;
    /** The exception most recently detected, or null. */
    protected TangoExceptionInfo mLastException;

    /** The exception is happening. */
    public abstract void exceptionDetected(TangoExceptionInfo exceptionInfo);

    /** The exception is over. */
    public abstract void exceptionDismissed();

    /** @return true once when the exception is to be shown. */
    public abstract boolean raiseException();

    /** @return true once when a shown exception is to be hidden. */
    public abstract boolean hideException();

    /** Forgets the exception and its state. */
    public abstract void reset();

    /** @return The time, in milliseconds, the handler weighs exceptions over. */
    public abstract long getExceptionTimeFrame();
}
