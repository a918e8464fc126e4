/*
 * Session stages in order, each flagging whether camera frames stream and whether the service is
 * connected.
 */
package com.google.ar.core;

/**
 * The stages of a session, from paused to tracking.
 */
enum SessionState {
    Paused(false, false),
    Binding(false, false),
    /**
     * The only stage that is connected but not yet streaming; every later stage has both flags
     * set.
     */
    BinderConnected(false, true),
    TextureConnected(true, true),
    CameraStreamsButNotTracking(true, true),
    Tracking(true, true);

    /** Camera frames reach the session's texture. */
    final boolean isStreaming;
    /** The service is connected, so the camera calibration is known. */
    final boolean isConnected;

    SessionState(boolean isStreaming, boolean isConnected) {
        this.isStreaming = isStreaming;
        this.isConnected = isConnected;
    }
}
