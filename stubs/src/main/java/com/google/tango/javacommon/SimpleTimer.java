package com.google.tango.javacommon;

/** Stand-in for a small timer of the service's common library: time since its last start. */
public class SimpleTimer {
    private long mStartNanos;

    public static SimpleTimer startNew() {
        SimpleTimer timer = new SimpleTimer();
        timer.restart();
        return timer;
    }

    public void restart() {
        mStartNanos = System.nanoTime();
    }

    public long elapsedNanos() {
        return System.nanoTime() - mStartNanos;
    }
}
