package com.google.atap.tangoservice;

import android.os.ParcelFileDescriptor;

import com.google.atap.tangoapi.VioStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Stand-in for the device service behind ITangoService. The real service runs on the device and
 * is not rebuilt here: this binder steps, reports the status the host gives it, keeps the video
 * resolution it was set up with and hands out the latest NV21 frame the host supplies through a
 * ParcelFileDescriptor.
 */
public class StandInTangoService extends ITangoService.Stub {
    public static final int SUCCESS = 0;
    public static final int DATA_NOT_AVAILABLE = 102;
    public static final int OPERATION_FAILED = 104;

    private final int[] mVideoResolution;
    private final int[] mDepthResolution;
    private VioStatus mStatus;
    private byte[] mFrame;
    private double mFrameTimestamp;
    private int mSteps;

    public StandInTangoService(int videoWidth, int videoHeight, int depthWidth, int depthHeight) {
        mVideoResolution = new int[] {videoWidth, videoHeight};
        mDepthResolution = new int[] {depthWidth, depthHeight};
    }

    /** The host supplies the latest camera frame, NV21 at the video resolution. */
    public synchronized void setFrame(byte[] nv21, double timestamp) {
        mFrame = nv21.clone();
        mFrameTimestamp = timestamp;
    }

    /** The host supplies the latest motion-tracking status. */
    public synchronized void setStatus(VioStatus status) {
        mStatus = status;
    }

    public synchronized int getSteps() {
        return mSteps;
    }

    @Override
    public synchronized int applicationDoStep() {
        mSteps++;
        return SUCCESS;
    }

    @Override
    public synchronized int vioGetLatestPose(int matrixFormat, VioStatus status) {
        if (mStatus == null) {
            return DATA_NOT_AVAILABLE;
        }
        System.arraycopy(mStatus.rotation, 0, status.rotation, 0, 4);
        System.arraycopy(mStatus.translation, 0, status.translation, 0, 3);
        status.timestamp = mStatus.timestamp;
        status.relocalized = mStatus.relocalized;
        status.statusCode = mStatus.statusCode;
        return SUCCESS;
    }

    /** Writes the steps taken and the latest status to the given path. */
    @Override
    public synchronized int vioSaveSparseMap(String path) throws android.os.RemoteException {
        try (PrintWriter out = new PrintWriter(new FileOutputStream(path))) {
            out.println("steps " + mSteps);
            if (mStatus != null) {
                out.println("pose " + mStatus.timestamp + " " + java.util.Arrays.toString(
                        mStatus.translation) + " " + java.util.Arrays.toString(mStatus.rotation));
            }
            return out.checkError() ? OPERATION_FAILED : SUCCESS;
        } catch (IOException e) {
            return OPERATION_FAILED;
        }
    }

    @Override
    public int[] videoGetResolution() {
        return mVideoResolution.clone();
    }

    @Override
    public synchronized int videoGetLatestFrame(ImageFrame frame) {
        if (mFrame == null) {
            return DATA_NOT_AVAILABLE;
        }
        try {
            frame.parcelFileDescriptor = deliver(mFrame);
        } catch (IOException e) {
            return OPERATION_FAILED;
        }
        frame.timestamp = mFrameTimestamp;
        return SUCCESS;
    }

    /** Hands the frame bytes out through the read end of a new pipe. */
    protected ParcelFileDescriptor deliver(byte[] frame) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
            out.write(frame);
        }
        return pipe[0];
    }

    @Override
    public int[] depthGetResolution() {
        return mDepthResolution.clone();
    }
}
