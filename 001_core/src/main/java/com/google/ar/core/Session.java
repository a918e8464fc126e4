/*
 * Turns camera, pose, point-cloud and image callbacks from a device tracking service into Frame
 * objects for a GL renderer, and keeps the display crop and projection in step with the view.
 * resume() stores a config copy and starts an asynchronous bind, and the bind callback connects
 * the service and registers the data callbacks. update() then moves the session through Binding,
 * BinderConnected, TextureConnected and the two streaming states while it builds each Frame. All
 * of these paths share syncObject, and the service callbacks write the point cloud under it.
 * Callers must call resume(), set a texture name and have a current GL context before update() can
 * return real frames.
 */
package com.google.ar.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.opengl.Matrix;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.google.ar.core.exceptions.CameraException;
import com.google.ar.core.exceptions.InternalException;
import com.google.ar.core.exceptions.MissingGlContext;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.SessionPausedException;
import com.google.ar.core.exceptions.TextureNotSet;
import com.google.ar.core.exceptions.UnsupportedConfigurationException;
import com.google.atap.tangoservice.SupportedDevices;
import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoCameraMetadata;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoErrorException;
import com.google.atap.tangoservice.TangoEvent;
import com.google.atap.tangoservice.TangoException;
import com.google.atap.tangoservice.TangoImage;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.tango.javacommon.SimpleTimer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class Session {
    private static final String TAG = Session.class.getSimpleName();
    /**
     * In BLOCKING update mode, update() waits at most this long for a new camera frame. If none
     * arrives while streaming, it returns the previous frame.
     */
    private static final long BLOCKING_UPDATE_TIMEOUT_MS = 66;
    private static final long NANOSECONDS_IN_MILLISECOND = 1000000L;

    private Context context;
    private ITango tango;
    private TangoConfig tangoConfig;
    private Config config;

    /**
     * A copy of the config passed to resume(). The bind callback takes it as the initial config,
     * and a later update() applies it at runtime. Null means nothing is pending.
     */
    private AtomicReference<Config> pendingConfigChange = new AtomicReference<>(null);

    /**
     * Written under syncObject, but update() reads it without the lock while it waits for a frame.
     */
    AtomicReference<SessionState> sessionState = new AtomicReference<>(SessionState.Paused);

    CameraStateProvider cameraStateProvider = null;

    private Frame lastFrame;

    /**
     * Returned while binding, and after a texture update fails before the camera has streamed.
     */
    private final Frame noCameraImageYetFrame;

    /**
     * Lock shared by update(), pause(), the bind callback, the point-cloud callback, display
     * geometry, UV transform and projection.
     */
    private Object syncObject = new Object();

    /**
     * onFrameAvailable sets this for camera 0. waitForBooleanNoSpuriousWakeup clears it, so each
     * frame wakes at most one waiting update().
     */
    private AtomicBoolean textureAvailable = new AtomicBoolean(false);

    private AtomicReference<LightEstimate> currentLightEstimate =
            new AtomicReference<LightEstimate>();

    private PointCloud currentPointCloud =
            new PointCloud(FloatBuffer.wrap(new float[0]), 0);

    /**
     * The point-cloud buffer's position when it arrived. update() restores it on each frame, so
     * reads from an earlier frame that moved the position do not shift later frames.
     */
    private int currentPointCloudBasePosition = 0;
    private double currentPointCloudTangoTimestamp = 0;

    private boolean imageAvailableConnected = false;

    private AtomicInteger textureId = new AtomicInteger(-1);

    private final Display display;
    /** Registered while the session may run; pause() unregisters it. */
    private DisplayManager.DisplayListener displayListener;
    float viewWidth = 0;
    float viewHeight = 0;
    int displayRotation = 0;


    float cropHorizontal = 1;
    float cropVertical = 1;
    private boolean viewGeometryChanged = false;

    private AnchorManager anchorManager = new AnchorManager();
    /**
     * Holds a double as raw long bits so that it can be swapped atomically. A value of -1.0 means
     * no pose-history change since the last update().
     */
    private AtomicLong anchorsEarliestTimestampChanged =
            new AtomicLong(Double.doubleToLongBits(-1.0));

    /**
     * Set by the pose callback from the status of the area-description to start-of-service pose.
     */
    private AtomicBoolean isRelocalized = new AtomicBoolean(false);

    /**
     * Elements 0–15 hold the crop scale matrix and elements 16–31 hold the frustum.
     * projectionMatrixFromCameraIntrinsics multiplies the two.
     */
    private float[] projectionMatrixScratch = new float[32];

    private static final double NANOS_TO_MILLIS = 1e-6;

    /**
     * Takes an injected ITango and has no Display. Rotation stays at ROTATION_0 unless set
     * directly, and no display listener is registered.
     */
    Session(Context context, ITango tangoImplementation) {
        this.context = context;
        this.tango = tangoImplementation;
        this.noCameraImageYetFrame = Frame.createNoCameraImageYetFrame(this);
        this.lastFrame = noCameraImageYetFrame;
        this.currentLightEstimate.set(LightEstimate.createInvalid());
        this.display = null;
        this.displayRotation = Surface.ROTATION_0;
    }

    /**
     * Registers a display listener at once, so rotation changes re-run setDisplayGeometry even
     * before resume().
     */
    public Session(Activity activity) {
        this.context = activity;
        this.tango = new TangoWrapper();
        currentLightEstimate.set(LightEstimate.createInvalid());
        this.noCameraImageYetFrame = Frame.createNoCameraImageYetFrame(this);
        this.lastFrame = noCameraImageYetFrame;

        this.display = activity.getWindowManager().getDefaultDisplay();
        setDisplayListener();
    }

    /**
     * Binds only from Paused. If the session is already running, the stored config is applied by
     * the next update() through reconfigureAtRuntimeSynchronized.
     */
    public void resume(Config config) {
        if (!isSupported(config)) {
            throw new UnsupportedConfigurationException();
        }

        // Stored before the state check and outside the lock, so a running session picks up the
        // new config on its next update().
        pendingConfigChange.set(config.makeCopy());

        synchronized (syncObject) {
            if (sessionState.get() == SessionState.Paused) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Camera permission is not granted");
                }
                // pause() unregisters the listener, so it is registered again here.
                if (display != null && displayListener == null) {
                    setDisplayListener();
                }
                bindTangoService();
            }
        }

    }

    /**
     * Waits on the flag's own monitor and clears the flag when it is taken. The remaining time
     * shrinks by the measured elapsed time, so spurious wakeups and interrupts do not stretch the
     * total wait. For example, 66 ms becomes 66,000,000 ns, which is split into wait(66, 0).
     */
    private boolean waitForBooleanNoSpuriousWakeup(AtomicBoolean condition, long timeMs) {
        long remainingTimeNs = timeMs * NANOSECONDS_IN_MILLISECOND;

        synchronized (condition) {
            // A frame that arrived before this call returns true at once without waiting.
            if (condition.getAndSet(false)) {
                return true;
            }

            while (remainingTimeNs > 0) {
                long startNs = System.nanoTime();
                try {
                    // Object.wait takes whole milliseconds plus a nanosecond remainder below one
                    // million, so the remaining budget is split into those two parts.
                    long remainingTimeMs = remainingTimeNs / NANOSECONDS_IN_MILLISECOND;
                    long remainingTimeNsRemainder = remainingTimeNs % NANOSECONDS_IN_MILLISECOND;
                    condition.wait(remainingTimeMs, (int) remainingTimeNsRemainder);
                } catch (InterruptedException e) {
                }
                if (condition.getAndSet(false)) {
                    return true;
                }

                // Interrupts are swallowed above, so an interrupted thread keeps waiting until the
                // budget runs out.
                long endNs = System.nanoTime();
                remainingTimeNs -= (endNs - startNs);
            }
            return false;
        }
    }


    /**
     * Optionally waits for a camera frame, then under the lock checks state, GL context and
     * texture. It applies a pending config, connects the texture callback once, and updates the
     * texture. It then builds a Frame from poses, lighting, point cloud, planes and anchors. The
     * frame becomes lastFrame for addAnchor and blocking timeouts.
     */
    public Frame update() throws CameraException {
        SimpleTimer timerWaitForFrame = SimpleTimer.startNew();
        double millisWaitForFrame = 0;
        SimpleTimer timerAcquireLock = SimpleTimer.startNew();
        double millisAcquireLock = 0;
        SimpleTimer timerBuildFrame = SimpleTimer.startNew();
        double millisBuildFrame = 0;

        timerWaitForFrame.restart();
        // config stays null until the bind callback runs, so no blocking wait happens before then.
        if (config != null
                && config.getUpdateMode() == Config.UpdateMode.BLOCKING
                && sessionState.get().isStreaming) {
            // On timeout in a streaming state, the previous frame is returned without taking the
            // lock. In other states the code falls through to the locked path.
            if (!waitForBooleanNoSpuriousWakeup(textureAvailable, BLOCKING_UPDATE_TIMEOUT_MS)) {
                switch (sessionState.get()) {
                    case CameraStreamsButNotTracking:
                    case Tracking:
                        return lastFrame;
                    case Paused:
                        return lastFrame;
                    default:
                        break;
                }
            }
        }
        millisWaitForFrame = timerWaitForFrame.elapsedNanos() * NANOS_TO_MILLIS;
        timerAcquireLock.restart();
        synchronized (syncObject) {
            millisAcquireLock = timerAcquireLock.elapsedNanos() * NANOS_TO_MILLIS;

            if (sessionState.get() == SessionState.Paused) {
                throw new SessionPausedException();
            }

            // updateTextureExternalOes writes into a GL texture, so the calling thread must hold a
            // current EGL context.
            if (EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
                throw new MissingGlContext();
            }

            if (textureId.get() == -1) {
                throw new TextureNotSet();
            }

            // The placeholder is returned only after the paused, GL and texture checks have
            // passed.
            if (sessionState.get() == SessionState.Binding) {
                return noCameraImageYetFrame;
            }

            // getAndSet consumes the pending config, so each resume() config is applied once.
            if (pendingConfigChange.get() != null) {
                reconfigureAtRuntimeSynchronized(pendingConfigChange.getAndSet(null));
            }

            // The texture callback is connected on the first update() after a bind.
            // TextureConnected then keeps this from happening again.
            if (sessionState.get() == SessionState.BinderConnected) {
                tango.connectOnTextureAvailable(0);
                sessionState.set(SessionState.TextureConnected);
            }

            double frameTimestamp = 0.0;

            try {
                frameTimestamp = tango.updateTextureExternalOes(0, textureId.get());
            } catch (TangoErrorException ce) {
                // A failure before the camera first streams yields the placeholder frame. Once the
                // session has streamed, a failure becomes a CameraException. States before texture
                // connection cannot reach here.
                switch (sessionState.get()) {
                    case Paused:
                    case Binding:
                    case BinderConnected:
                        throw new InternalException("Unexpected state: " + sessionState.get());
                    case TextureConnected:
                        lastFrame = noCameraImageYetFrame;
                        return noCameraImageYetFrame;
                    case CameraStreamsButNotTracking:
                    case Tracking:
                        throw new CameraException(ce.getMessage());
                }
            }

            timerBuildFrame.restart();
            Frame frame = new Frame();
            frame.session = this;
            frame.timestamp = frameTimestamp;
            frame.displayRotation = this.displayRotation;
            // pause() sets lastFrame to null, so the first frame after a resume always reports
            // changed geometry.
            frame.viewGeometryChanged = lastFrame == null || this.viewGeometryChanged;
            this.viewGeometryChanged = false;

            StatefulPose displayPose = cameraStateProvider
                    .getGlDisplayCameraPoseAtTime(frameTimestamp, displayRotation);

            // The tracking state is derived from this frame's display pose alone and can drop back
            // to not tracking on any frame.
            if (displayPose.state.isValid()) {
                sessionState.set(SessionState.Tracking);
            } else {
                sessionState.set(SessionState.CameraStreamsButNotTracking);
            }
            frame.displayPose = displayPose;

            // With lighting disabled, the frame's light estimate is null rather than the stored
            // invalid estimate.
            if (config.getLightingMode() == Config.LightingMode.DISABLED) {
                frame.lightEstimate = null;
            } else {
                frame.lightEstimate = currentLightEstimate.get();
            }

            // The same PointCloud object can back several frames until a new cloud arrives, so its
            // position is reset here.
            currentPointCloud.getPoints().position(currentPointCloudBasePosition);

            frame.pointCloud = currentPointCloud;
            frame.pointCloudPose = cameraStateProvider
                    .getMotionCameraPoseAtTime(currentPointCloudTangoTimestamp);

            frame.updatedPlanes = anchorManager.updatePlanes();
            frame.planes = anchorManager.getAllPlanes();

            // The swap back to -1.0 passes each reported pose-history change to anchors exactly
            // once.
            double timestamp =  Double.longBitsToDouble(anchorsEarliestTimestampChanged
                    .getAndSet(Double.doubleToLongBits(-1.0)));

            frame.updatedAnchors = anchorManager.updateAnchors(displayPose.state.isValid(),
                    isRelocalized.get(),
                    timestamp);

            lastFrame = frame;
            millisBuildFrame = timerBuildFrame.elapsedNanos() * NANOS_TO_MILLIS;
            return lastFrame;
        }
    }

    /**
     * Repeated calls only log. Disconnect errors are logged, not thrown, so the session always
     * ends Paused and a later resume() can bind again.
     */
    public void pause() {
        synchronized (syncObject) {
            if (sessionState.get() == SessionState.Paused) {
                Log.w(TAG, "pause() called on a paused session");
                return;
            }

            // During Binding the service has not been connected yet, so only the instance is
            // destroyed.
            if (sessionState.get() != SessionState.Binding) {
                try {
                    tango.disconnectCamera(0);
                    tango.disconnect();
                } catch (TangoErrorException ce) {
                    Log.e(TAG, "pause() failed to disconnect", ce);
                }
            }

            tango.destroyInstance();

            // This makes addAnchor use timestamp 0 and makes the next frame report changed
            // geometry.
            lastFrame = null;
            sessionState.set(SessionState.Paused);
            anchorManager.setTango(null);
            imageAvailableConnected = false;
            // The listener holds this session and its activity; resume() registers it again.
            if (displayListener != null) {
                ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                        .unregisterDisplayListener(displayListener);
                displayListener = null;
            }
        }
    }

    /**
     * The Runnable runs later, when the service instance is ready. It re-checks state under the
     * lock because pause() may have run in between, and in that case it does nothing.
     */
    private void bindTangoService() {
        synchronized (syncObject) {
            sessionState.set(SessionState.Binding);

            tango.createInstance(context, new Runnable() {
                @Override
                public void run() {
                    synchronized (syncObject) {
                        if (sessionState.get() == SessionState.Paused) {
                            return;
                        }
                        if(sessionState.get() != SessionState.Binding) {
                            throw new InternalException("expected sessionState Binding or Paused, got "
                                    + sessionState);
                        }

                        try {
                            // Takes the config stored by resume() as the active config and clears
                            // the pending slot.
                            config = pendingConfigChange.getAndSet(null);
                            tangoConfig = setupTangoConfig(tango, config);

                            tango.connect(tangoConfig);

                            startupTango();

                            anchorManager.setTango(tango);
                            anchorManager.configurePlaneUpdates(config.getPlaneFindingMode());

                            // State and provider are set together under the lock, so update()
                            // never sees BinderConnected without a cameraStateProvider.
                            sessionState.set(SessionState.BinderConnected);
                            cameraStateProvider = new CameraStateProvider(tango);
                            // Crop ratios need the camera intrinsics, so the first computation
                            // that can succeed happens here, once the provider exists.
                            updateCropRatios();
                        } catch (TangoException te) {
                            // The failed bind leaves the session paused, so update() reports it.
                            Log.e(TAG, "Failed to connect to the device service", te);
                            pause();
                        }

                    }
                }
            });
        }
    }

    /**
     * Builds the connect-time configuration: color camera, low-latency IMU integration, unsmoothed
     * poses, drift correction and depth from VIO. Plane detection is enabled only when plane
     * finding is not DISABLED.
     */
    private static TangoConfig setupTangoConfig(ITango tango, Config config) {
        TangoConfig tangoConfig = tango.getConfig(0);

        tangoConfig.putBoolean("config_enable_color_camera", true);

        tangoConfig.putBoolean("config_enable_low_latency_imu_integration", true);
        tangoConfig.putBoolean("config_smooth_pose", false);

        tangoConfig.putBoolean("config_enable_drift_correction", true);

        tangoConfig.putBoolean("config_experimental_enable_depth_from_vio", true);
        tangoConfig.putInt("config_depth_mode", 0);

        if (config.getPlaneFindingMode() != Config.PlaneFindingMode.DISABLED) {
            tangoConfig.putBoolean("config_experimental_enable_plane_detection", true);
        }

        return tangoConfig;
    }

    /**
     * Each setting changes only when it differs from the active config. Switching lighting to
     * DISABLED keeps the image callback connected, and onImageAvailable checks the mode instead.
     * imageAvailableConnected prevents a second connect, and pause() resets it.
     */
    private void reconfigureAtRuntimeSynchronized(Config newConfig) {
        if (config.getLightingMode() != newConfig.getLightingMode()) {
            switch (newConfig.getLightingMode()) {
                case DISABLED:
                    break;
                case AMBIENT_INTENSITY:
                    if (!imageAvailableConnected) {
                        tango.connectOnImageAvailable(0);
                        imageAvailableConnected = true;
                    }
                    break;
            }
        }

        // A plane-mode change is pushed to the running service and also to anchorManager, so plane
        // updates follow the new mode.
        if (config.getPlaneFindingMode() != newConfig.getPlaneFindingMode()) {
            TangoConfig tangoConfig = tango.getConfig(4);
            switch (newConfig.getPlaneFindingMode()) {
                case DISABLED:
                    tangoConfig.putInt("config_runtime_plane_detection_control", 2);
                    break;
                case HORIZONTAL:
                    tangoConfig.putInt("config_runtime_plane_detection_control", 1);
                    break;
            }
            tango.setRuntimeConfig(tangoConfig);

            anchorManager.configurePlaneUpdates(newConfig.getPlaneFindingMode());
        }

        // Becomes the active config only after every change has been applied.
        this.config = newConfig;
    }

    /**
     * Registers callbacks for one frame pair plus point-cloud, event, frame and image data. The
     * image callback is connected only when lighting is enabled at start.
     */
    private void startupTango() {
        ArrayList<TangoCoordinateFramePair> framePairs = new ArrayList<TangoCoordinateFramePair>();

        framePairs.add(new TangoCoordinateFramePair(
                TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION,
                TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE));

        tango.connectListener(framePairs, new Tango.TangoUpdateCallback() {

            @Override
            public void onPoseAvailable(TangoPoseData pose) {
                if (pose.baseFrame == TangoPoseData.COORDINATE_FRAME_AREA_DESCRIPTION
                        && pose.targetFrame == TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE) {
                    // Only the area-description to start-of-service pose drives this flag. Any
                    // other status clears it.
                    isRelocalized.set(pose.statusCode == TangoPoseData.POSE_VALID);
                }
            }

            @Override
            public void onPointCloudAvailable(final TangoPointCloudData pointCloud) {
                // update() reads the cloud, its position and its time together under this lock.
                synchronized (syncObject) {
                    currentPointCloudTangoTimestamp = pointCloud.timestamp;
                    FloatBuffer buffer = pointCloud.points;
                    // update() hands this buffer to frames, so a read-only view keeps readers from
                    // changing the service's data.
                    if (!buffer.isReadOnly()) {
                        buffer = buffer.asReadOnlyBuffer();
                    }
                    currentPointCloudBasePosition = buffer.position();
                    currentPointCloud = new PointCloud(buffer, Session.timeFromTangoTime(pointCloud.timestamp));
                }
            }

            public void onTangoEvent(TangoEvent event) {
                switch (event.eventType) {
                    case 1:
                        if (event.eventKey.equals("EXPERIMENTAL_PoseHistoryChanged")) {
                            // The event value is the earliest changed pose time. update() forwards
                            // it to anchorManager.
                            double earliestTimestamp = Double.parseDouble(event.eventValue);
                            anchorsEarliestTimestampChanged.set(Double.doubleToLongBits(earliestTimestamp));
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFrameAvailable(int cameraId) {
                // Only camera 0 wakes a blocking update().
                if (cameraId == 0) {
                    synchronized (textureAvailable) {
                        textureAvailable.set(true);
                        // Set and notify happen under the flag's monitor, matching the wait in
                        // waitForBooleanNoSpuriousWakeup, so the signal cannot be missed.
                        textureAvailable.notify();
                    }
                }
            }

            @Override
            public void onImageAvailable(TangoImage image, TangoCameraMetadata metadata,int cameraId) {
                // The callback stays connected after lighting is disabled at runtime, so the
                // current mode is checked on each image.
                if (cameraId == 0 && config.getLightingMode() != Config.LightingMode.DISABLED) {
                    float pixelIntensity = LightingEstimation.getPixelIntensity(
                            image.planeData[0], image.width, image.height, image.planeRowStride[0]);


                    currentLightEstimate.set(new LightEstimate(true, pixelIntensity));
                }
            }
        });

        if (config.getLightingMode() != Config.LightingMode.DISABLED) {
            tango.connectOnImageAvailable(0);
            imageAvailableConnected = true;
        }
    }

    /**
     * The default of -1 means unset. update() throws TextureNotSet until a name is given.
     */
    public void setCameraTextureName(int textureId) {
        this.textureId.set(textureId);
    }

    /**
     * Rejects a zero or negative size. It reads the current display rotation and recomputes the
     * crop, which marks the next frame's geometry as changed.
     */
    public void setDisplayGeometry(float width, float height) {
        if (width <= 0.0f) {
            throw new IllegalArgumentException("width must be greater than zero");
        }
        if (height <= 0.0f) {
            throw new IllegalArgumentException("height must be greater than zero");
        }

        synchronized (syncObject) {
            if (this.display != null) {
                displayRotation = this.display.getRotation();
            }
            viewWidth = width;
            viewHeight = height;
            updateCropRatios();
        }
    }

    /**
     * Compares the camera's field-of-view aspect with the view's aspect and crops one axis. With
     * width 1920, height 1080 and fx = fy = 1000, the camera ratio is 1.92/1.08 ≈ 1.778. A view
     * ratio of 1.5 gives a horizontal crop of 1.5/1.778 ≈ 0.844. A view ratio of 2.0 gives a
     * vertical crop of 1.778/2.0 ≈ 0.889.
     */
    private void updateCropRatios() {
        if (cameraStateProvider == null) {
            return;
        }
        TangoCameraIntrinsics intrinsics = cameraStateProvider
                .getRotatedColorCameraIntrinsics(displayRotation);
        float cameraAspectRatio = (float) intrinsics.width / (float) intrinsics.fx;
        float cameraHeightByFocal = (float) intrinsics.height / (float) intrinsics.fy;
        cameraAspectRatio /= cameraHeightByFocal;

        float displayAspectRatio = viewWidth / viewHeight;

        if (displayAspectRatio < cameraAspectRatio) {
            cropHorizontal = displayAspectRatio / cameraAspectRatio;
            cropVertical = 1;
        } else {
            cropHorizontal = 1;
            cropVertical = cameraAspectRatio / displayAspectRatio;
        }
        viewGeometryChanged = true;
    }

    /**
     * Maps UV pairs from display space into camera-texture space. Each pair is scaled about the
     * center by the crop, then rotated by the inverse camera-to-display pose. The input is
     * consumed and the output advances by the same count.
     */
    void transformDisplayUvCoordinates(final FloatBuffer in, final FloatBuffer out, int inDisplayRotation) {
        if (in.remaining() % 2 != 0) {
            throw new IllegalArgumentException("Length of texCoords must be a multiple of 2.");
        }
        if (out.remaining() < in.remaining()) {
            throw new IllegalArgumentException("Output buffer is smaller than input");
        }

        synchronized (syncObject) {
            if (cameraStateProvider == null) {
                throw new SessionPausedException();
            }

            // The pose is translated by -0.5 before rotating and by +0.5 after, so the rotation
            // turns around the texture center (0.5, 0.5).
            Pose uvScaleAndTrans =
                    Pose.makeTranslation(0.5f, 0.5f, 0.0f)
                            .compose(cameraStateProvider.getGlColorCameraTGlDisplayCamera(
                                    inDisplayRotation).inverse())
                            .compose(Pose.makeTranslation(-0.5f, -0.5f, 0.0f));
            // Index 2 stays 0 as the point's z. Indices 3 to 5 receive the transformed point.
            float[] uvinout = new float[6];

            while (in.hasRemaining()) {
                // With a horizontal crop of 0.844, u = 0 maps to (0 - 0.5) * 0.844 + 0.5 ≈ 0.078,
                // so the view's edge samples inside the texture.
                uvinout[0] = (in.get() - 0.5f) * cropHorizontal + 0.5f;
                uvinout[1] = (in.get() - 0.5f) * cropVertical + 0.5f;
                uvScaleAndTrans.transformPoint(uvinout, 0, uvinout, 3);
                out.put(uvinout[3]);
                out.put(uvinout[4]);
            }
        }
    }

    TangoCameraIntrinsics getCameraIntrinsics(int intrinsicRotation) throws SessionPausedException {
        synchronized (syncObject) {
            if (cameraStateProvider == null) {
                throw new SessionPausedException();
            }
            return cameraStateProvider.getRotatedColorCameraIntrinsics(intrinsicRotation);
        }
    }

    public boolean isSupported(Config config) {
        return SupportedDevices.isSupported(context);
    }

    /**
     * Converts service time in seconds to nanoseconds. For example, 1.5 becomes 1,500,000,000.
     */
    static long timeFromTangoTime(double tangoTime) {
        return (long) (tangoTime * 1E9);
    }


    /**
     * Needs a connected state. It uses the intrinsics rotated for the current display rotation and
     * writes 16 floats at offset.
     */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        synchronized (syncObject) {
            if (!sessionState.get().isConnected) {
                throw new SessionPausedException();
            }
            TangoCameraIntrinsics intrinsics = getCameraIntrinsics(displayRotation);
            if (intrinsics != null) {
                projectionMatrixFromCameraIntrinsics(intrinsics, dest, offset, near, far);
            }
        }
    }

    /**
     * Builds a frustum from the intrinsics at the near plane. It shifts the frustum by the
     * principal point's offset from the image center and then scales it by the inverse crop. With
     * near 0.1, fx 1000, width 1920 and cx 970, near_x is 0.0001 and xShift is 0.001. That gives
     * left -0.097 and right 0.095.
     */
    void projectionMatrixFromCameraIntrinsics(TangoCameraIntrinsics intrinsics, float[] m,
                                              int offset, float near, float far) {

        float cx = (float) intrinsics.cx;
        float cy = (float) intrinsics.cy;

        float w = (float) intrinsics.width;
        float h = (float) intrinsics.height;

        float fx = (float) intrinsics.fx;
        float fy = (float) intrinsics.fy;

        float near_x = near / fx;
        float near_y = near / fy;

        float xShift = (cx - (w / 2.0f)) * near_x;
        // Negated because image rows grow downward while GL y grows upward.
        float yShift = -(cy - (h / 2.0f)) * near_y;

        Matrix.setIdentityM(projectionMatrixScratch, 0);

        // Scaling by the inverse crop enlarges the cropped axis to fill the view. A crop of 0.844
        // gives a scale of about 1.185.
        projectionMatrixScratch[0] = 1.0f / cropHorizontal;
        projectionMatrixScratch[5] = 1.0f / cropVertical;

        float left = (near_x * -w / 2.0f) - xShift;
        float right = (near_x * w / 2.0f) - xShift;
        float bottom = (near_y * -h / 2.0f) - yShift;
        float top = (near_y * h / 2.0f) - yShift;

        Matrix.frustumM(projectionMatrixScratch, 16,
                left,
                right,
                bottom,
                top, near, far);

        // The result is m = crop scale × frustum, so the crop applies after projection.
        Matrix.multiplyMM(m, offset, projectionMatrixScratch, 0, projectionMatrixScratch, 16);
    }

    public void removeAnchors(Collection<Anchor> anchorsToRemove) {
        anchorManager.removeAnchors(anchorsToRemove);
    }

    public Collection<Anchor> getAllAnchors() {
        return anchorManager.getAllAnchors();
    }

    public Collection<Plane> getAllPlanes() {
        return anchorManager.getAllPlanes();
    }

    /**
     * The anchor is stamped with the timestamp of the frame most recently returned by update().
     * pause() clears that frame; AnchorManager then reports the paused session.
     */
    public Anchor addAnchor(Pose pose) throws NotTrackingException {
        // lastFrame is read once, so a concurrent pause() cannot null it between the check and the
        // use.
        Frame frame = lastFrame;
        return anchorManager.addAnchor(pose, frame == null ? 0 : frame.timestamp);
    }

    /**
     * The listener is kept in a field so that pause() can unregister it. Without a DisplayManager,
     * rotation changes are not tracked.
     */
    private void setDisplayListener() {
        DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {}

                @Override
                public void onDisplayRemoved(int displayId) {}

                @Override
                public void onDisplayChanged(int displayId) {
                    // Reapplies the stored size so that the new display rotation is read and the
                    // crop is recomputed. Before any size is set, setDisplayGeometry reads it then.
                    if (viewWidth > 0 && viewHeight > 0) {
                        Session.this.setDisplayGeometry(viewWidth, viewHeight);
                    }
                }

            };
            displayManager.registerDisplayListener(displayListener, null);
        } else {
            Log.e(TAG, "No DisplayManager available.");
        }
    }

    ITango testingGetTango() {
        return tango;
    }

    /**
     * Recomputes the crop at once, as a real rotation change would through setDisplayGeometry.
     */
    void testingSetDisplayRotation(int rotation) {
        this.displayRotation = rotation;
        updateCropRatios();
    }

    Object testingGetSyncObject() {
        return syncObject;
    }

    Config testingGetConfig() {
        return config;
    }
}
