package com.google.atap.tango.ux;

/**
 * Class that handles errors that should show indefinitely until they do not
 * occur any more.
 */
class ToggleExceptionHandler extends BaseExceptionHandler {
    private boolean mDetected = false;

    @Override
    public void exceptionDetected(TangoExceptionInfo exceptionInfo) {
        mLastException = exceptionInfo;
        mDetected = true;
    }

    @Override
    public void exceptionDismissed() {
        mDetected = false;
    }

    @Override
    public long getExceptionTimeFrame() {
        // This function is not needed for the ToggleExceptionHandler.
        return 0L;
    }

    @Override
    public boolean raiseException() {
        // Report a raise only once, so repeated calls while shown return false until hideException
        // clears mRaised.
        if (mRaised) {
            return false;
        }

        if (mDetected) {
            mRaised = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean hideException() {
      // Hide only a shown error that has since been dismissed; while still detected it stays
      // visible indefinitely.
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
}
