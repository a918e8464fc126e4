/*
 * Declares the operations the core code needs from a Tango service session: creating and tearing
 * down an instance, connecting with a TangoConfig, registering pose update and camera callbacks,
 * updating an external OES texture, and querying poses, planes and camera intrinsics.
 */
package com.google.ar.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.List;

interface ITango {
  void createInstance(Context context, Runnable connectedRunnable);
  void destroyInstance();
  boolean hasInstance();
  void connectListener(List<TangoCoordinateFramePair> framePairs, Tango.TangoUpdateCallback callback);
  void connectOnImageAvailable(int cameraId);
  void connectOnTextureAvailable(int cameraId);
  double updateTextureExternalOes(int cameraId, int textureId);
  void disconnectCamera(int cameraId);
  void disconnect();
  TangoConfig getConfig(int configType);
  void connect(TangoConfig config);
  /**
   * Marked non-null, so an implementation must always return a TangoPoseData object for any
   * timestamp and frame pair.
   */
  @NonNull
  TangoPoseData getPoseAtTime(double timestampSec, TangoCoordinateFramePair framePair);
  List<TangoPlaneData> getPlanes();
  @NonNull
  TangoCameraIntrinsics getCameraIntrinsics(int id);
  void setRuntimeConfig(TangoConfig config);
}
