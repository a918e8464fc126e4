/*
 * Forwards every ITango call unchanged to one Tango client held in a field. createInstance must
 * run first, because every other forwarding method dereferences that field. destroyInstance only
 * drops the reference, and hasInstance reports whether one is held. CameraStateProvider and the
 * tests reach the service through ITango rather than through this class.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.List;

/**
 * ITango on the device service's client class.
 */
class TangoWrapper implements ITango {
    private Tango tango;

    @Override
    public void createInstance(Context context, Runnable connectedRunnable) {
        // connectedRunnable goes straight to the Tango constructor; PlanesTest passes an empty one
        // and calls connect right after.
        tango = new Tango(context, connectedRunnable);
    }

    @Override
    public void destroyInstance() {
        // Makes no disconnect call; a caller that wants the service released calls disconnect()
        // before this.
        tango = null;
    }

    @Override
    public boolean hasInstance() {
        return tango != null;
    }

    @Override
    public void connectListener(List<TangoCoordinateFramePair> framePairs,
                                Tango.TangoUpdateCallback callback) {
        tango.connectListener(framePairs, callback);
    }

    @Override
    public void connectOnImageAvailable(int cameraId) {
        tango.connectOnImageAvailable(cameraId);
    }

    @Override
    public void connectOnTextureAvailable(int cameraId) {
        tango.connectOnTextureAvailable(cameraId);
    }

    @Override
    public double updateTextureExternalOes(int cameraId, int textureId) {
        return tango.updateTextureExternalOes(cameraId, textureId);
    }

    @Override
    public void disconnectCamera(int cameraId) {
        tango.disconnectCamera(cameraId);
    }

    @Override
    public void disconnect() {
        tango.disconnect();
    }

    @Override
    public TangoConfig getConfig(int configType) {
        // configType is passed through; PlanesTest asks for type 0, sets a key on the returned
        // config and hands it to connect.
        return tango.getConfig(configType);
    }

    @Override
    public void connect(TangoConfig config) {
        tango.connect(config);
    }

    @Override
    public TangoPoseData getPoseAtTime(double timestampSec,
                                       TangoCoordinateFramePair framePair) {
        return tango.getPoseAtTime(timestampSec, framePair);
    }

    @Override
    public List<TangoPlaneData> getPlanes() {
        return tango.getPlanes();
    }

    @Override
    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        return tango.getCameraIntrinsics(cameraId);
    }

    @Override
    public void setRuntimeConfig(TangoConfig config) {
        tango.setRuntimeConfig(config);
    }
}
