package com.google.atap.tangoservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.atap.tangoservice.experimental.TangoPlaneData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device service's client class. The device and its service are not rebuilt:
 * what the device would sense (poses over time, camera intrinsics, planes, camera frames, point
 * clouds, events) is fed to {@link #device()} by the example or test that plays the device, and
 * this class hands it to the connected clients as the service would.
 */
public class Tango {
    private static final String PLANE_DETECTION = "config_experimental_enable_plane_detection";
    private static final String PLANE_CONTROL = "config_runtime_plane_detection_control";
    private static final Device DEVICE = new Device();

    private List<TangoCoordinateFramePair> mFramePairs = new ArrayList<>();
    private TangoUpdateCallback mCallback;
    private final Set<Integer> mTextureCameras = new HashSet<>();
    private final Set<Integer> mImageCameras = new HashSet<>();
    /** Time of the latest frame each texture camera delivered to this client. */
    private final Map<Integer, Double> mFrameTimes = new HashMap<>();
    private boolean mPlaneDetection;

    /** The device every client talks to. */
    public static Device device() {
        return DEVICE;
    }

    /** Binds the service; the runnable runs on the main thread once it is bound. */
    public Tango(Context context, Runnable onBound) {
        // Nothing is bound in this stub: the runnable is only posted to the main looper, while the
        // library's Tango first binds the service through an intent.
        new Handler(Looper.getMainLooper()).post(onBound);
    }

    /**
     * The configuration type is ignored and the config comes back empty, while the library's Tango
     * asks the service for that type's settings.
     */
    public TangoConfig getConfig(int configType) {
        return new TangoConfig();
    }

    public void connect(TangoConfig config) {
        mPlaneDetection = Boolean.TRUE.equals(config.mValues.get(PLANE_DETECTION));
        synchronized (DEVICE) {
            DEVICE.mClients.add(this);
        }
    }

    /** Applies the runtime settings; plane detection control 1 turns it on and 2 off. */
    public void setRuntimeConfig(TangoConfig config) {
        Object control = config.mValues.get(PLANE_CONTROL);
        if (control != null) {
            mPlaneDetection = (Integer) control == 1;
        }
    }

    public void disconnect() {
        synchronized (DEVICE) {
            DEVICE.mClients.remove(this);
        }
        mCallback = null;
    }

    public void connectListener(List<TangoCoordinateFramePair> framePairs,
                                TangoUpdateCallback callback) {
        mFramePairs = new ArrayList<>(framePairs);
        mCallback = callback;
    }

    /** Camera images are then handed to onImageAvailable. */
    public void connectOnImageAvailable(int cameraId) {
        mImageCameras.add(cameraId);
    }

    /** Camera frames are then announced by onFrameAvailable and can be taken as a texture. */
    public void connectOnTextureAvailable(int cameraId) {
        mTextureCameras.add(cameraId);
    }

    public void disconnectCamera(int cameraId) {
        mTextureCameras.remove(cameraId);
        mImageCameras.remove(cameraId);
    }

    /**
     * Takes the camera's latest frame into the texture.
     *
     * @return the frame's timestamp, in seconds.
     */
    public double updateTextureExternalOes(int cameraId, int textureName) {
        synchronized (DEVICE) {
            Double timestamp = mFrameTimes.get(cameraId);
            if (timestamp == null) {
                throw new TangoErrorException("No frame of camera " + cameraId);
            }
            return timestamp;
        }
    }

    /**
     * The latest pose of the pair at or before the time (0 for the latest of all), or an invalid
     * pose if there is none.
     */
    public TangoPoseData getPoseAtTime(double timestamp, TangoCoordinateFramePair framePair) {
        synchronized (DEVICE) {
            TangoPoseData found = null;
            for (TangoPoseData pose : DEVICE.mPoses) {
                if (pose.baseFrame == framePair.baseFrame
                        && pose.targetFrame == framePair.targetFrame
                        && (timestamp == 0 || pose.timestamp <= timestamp)
                        && (found == null || pose.timestamp >= found.timestamp)) {
                    found = pose;
                }
            }
            if (found == null) {
                found = new TangoPoseData();
                found.baseFrame = framePair.baseFrame;
                found.targetFrame = framePair.targetFrame;
                found.timestamp = timestamp;
                found.statusCode = TangoPoseData.POSE_INVALID;
            }
            return found;
        }
    }

    /** The planes the device sees, none while plane detection is off. */
    public List<TangoPlaneData> getPlanes() {
        synchronized (DEVICE) {
            return mPlaneDetection ? DEVICE.mPlanes : new ArrayList<TangoPlaneData>();
        }
    }

    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        synchronized (DEVICE) {
            TangoCameraIntrinsics intrinsics = DEVICE.mIntrinsics.get(cameraId);
            if (intrinsics == null) {
                throw new TangoErrorException("No intrinsics of camera " + cameraId);
            }
            return intrinsics;
        }
    }

    /** Receives what the service reports to a connected client. */
    public abstract static class TangoUpdateCallback {
        public void onPoseAvailable(TangoPoseData pose) {
        }

        public void onPointCloudAvailable(TangoPointCloudData pointCloud) {
        }

        public void onTangoEvent(TangoEvent event) {
        }

        public void onFrameAvailable(int cameraId) {
        }

        public void onImageAvailable(TangoImage image, TangoCameraMetadata metadata,
                                     int cameraId) {
        }
    }

    /** The device as the host plays it. Its reports reach the clients on the caller's thread. */
    public static final class Device {
        private final List<Tango> mClients = new ArrayList<>();
        private final Map<Integer, TangoCameraIntrinsics> mIntrinsics = new HashMap<>();
        private final List<TangoPoseData> mPoses = new ArrayList<>();
        private List<TangoPlaneData> mPlanes = new ArrayList<>();
        private boolean mSupported = true;

        /** Forgets everything sensed and every client. */
        public synchronized void reset() {
            mClients.clear();
            mIntrinsics.clear();
            mPoses.clear();
            mPlanes = new ArrayList<>();
            mSupported = true;
        }

        public synchronized boolean isSupported() {
            return mSupported;
        }

        public synchronized void setSupported(boolean supported) {
            mSupported = supported;
        }

        public synchronized void setIntrinsics(TangoCameraIntrinsics intrinsics) {
            mIntrinsics.put(intrinsics.cameraId, intrinsics);
        }

        /** The planes seen now; null when the service has no plane data. */
        public synchronized void setPlanes(List<TangoPlaneData> planes) {
            mPlanes = planes;
        }

        private synchronized List<Tango> clients() {
            return new ArrayList<>(mClients);
        }

        /** Adds the pose to the history and reports it to clients listening for its pair. */
        public void addPose(TangoPoseData pose) {
            synchronized (this) {
                mPoses.add(pose);
            }
            for (Tango client : clients()) {
                for (TangoCoordinateFramePair pair : client.mFramePairs) {
                    if (client.mCallback != null && pair.baseFrame == pose.baseFrame
                            && pair.targetFrame == pose.targetFrame) {
                        client.mCallback.onPoseAvailable(pose);
                    }
                }
            }
        }

        /** A camera frame at the given time; the image, if any, goes to image listeners. */
        public void frame(int cameraId, double timestamp, TangoImage image) {
            for (Tango client : clients()) {
                if (client.mTextureCameras.contains(cameraId)) {
                    synchronized (this) {
                        client.mFrameTimes.put(cameraId, timestamp);
                    }
                    if (client.mCallback != null) {
                        client.mCallback.onFrameAvailable(cameraId);
                    }
                }
                if (client.mCallback != null && image != null
                        && client.mImageCameras.contains(cameraId)) {
                    client.mCallback.onImageAvailable(image, new TangoCameraMetadata(), cameraId);
                }
            }
        }

        public void pointCloud(TangoPointCloudData pointCloud) {
            for (Tango client : clients()) {
                if (client.mCallback != null) {
                    client.mCallback.onPointCloudAvailable(pointCloud);
                }
            }
        }

        public void event(TangoEvent event) {
            for (Tango client : clients()) {
                if (client.mCallback != null) {
                    client.mCallback.onTangoEvent(event);
                }
            }
        }
    }
}
