package com.google.atap.tangoclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoservice.ITangoService;
import com.google.atap.tangoservice.ImageFrame;

import java.io.FileInputStream;
import java.io.IOException;

public class TangoClient {
  public static final int SUCCESS         = 0;
  public static final int FAIL            = -1;
  public static final int NOT_IMPLEMENTED = -2;

  public static final int ALREADY_INSTANTIATED = 100;
  public static final int NOT_INITITALIZED     = 101;
  public static final int DATA_NOT_AVAILABLE   = 102;
  public static final int WRONG_INPUT_FORMAT   = 103;
  public static final int OPERATION_FAILED     = 104;

  /// Pose Matrix formats
  public static final int POSE_ESTIMATOR = 0;
  public static final int POSE_UNITY     = 1;
  public static final int POSE_ANDROID   = 2;
  public static final int POSE_OPENGL    = 3;

  ////////// Tango static strings
  // Service connect
  public static final String TANGO_USE_VIDEO           = "EXTRA_KEY_TANGO_USE_VIDEO";
  public static final String TANGO_USE_DEPTH           = "EXTRA_KEY_TANGO_USE_DEPTH";
  public static final String TANGO_USE_SPARSE_MAPPING  = "EXTRA_KEY_TANGO_USE_SPARSE_MAPPING";
  public static final String TANGO_LOAD_MAP            = "EXTRA_KEY_TANGO_LOAD_MAP";
  public static final String TAG                       = "TangoServiceHelper";


  ////////// Member variables
  private ServiceConnection connection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      tangoService = ITangoService.Stub.asInterface(service);
    }

    public void onServiceDisconnected(ComponentName className) {
      tangoService = null;
    }
  };

  private Activity parent;

  private ITangoService     tangoService;
  private byte[]            videoFrameBuffer;
  private int               videoFrameBufferSize;
  private Bitmap            videoFrameBitmap;
  private RenderScript      rs;
  private Allocation        rsInAlloc, rsOutAlloc;
  private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;


  ////////// Public methods
  private void initializeIntent(Activity parent, boolean useVideo, boolean useDepth,
                                boolean useSparseMapping, String loadMap) {
    this.parent = parent;
    Intent tangoServiceIntent = new Intent("com.google.atap.action.USE_TANGO");
    tangoServiceIntent.addCategory("com.google.atap.category.TANGO");

    tangoServiceIntent.putExtra(TANGO_USE_SPARSE_MAPPING, useSparseMapping);
    tangoServiceIntent.putExtra(TANGO_USE_DEPTH, useDepth);
    tangoServiceIntent.putExtra(TANGO_USE_VIDEO, true);
    if (loadMap != null) {
      Log.i(TAG, "Loading " + loadMap);
      tangoServiceIntent.putExtra(TANGO_LOAD_MAP, loadMap);
    }

    Log.i(TAG,"Now doing bindService()");
    // BIND_AUTO_CREATE starts the service if it is not already running. The call returns before
    // the connection callback arrives.
    parent.bindService(tangoServiceIntent, connection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Initializes the tango client and connection to Tango service.
   *
   * @param parent The parent activity of this helper.
   * @param useVideo Currently ignored; video is always requested.
   * @param useDepth Whether to use depth on this stream.
   * @param useSparseMapping Whether to use sparse mapping on this stream.
   * @param loadMap The map to load at startup. Can be left null.
   */
  public TangoClient(Activity parent, boolean useVideo, boolean useDepth,
                          boolean useSparseMapping, String loadMap) {
    initializeIntent(parent, useVideo, useDepth, useSparseMapping, loadMap);
  }

  public TangoClient(Activity parent, boolean useVideo, boolean useDepth,
                          boolean useSparseMapping) {
    initializeIntent(parent, useVideo, useDepth, useSparseMapping, null);
  }

  public TangoClient(Activity parent, boolean useVideo, boolean useDepth) {
    initializeIntent(parent, useVideo, useDepth, false, null);
  }

  public TangoClient(Activity parent, boolean useVideo) {
    initializeIntent(parent, useVideo, false, false, null);
  }

  /**
   * Shuts down the tango service.
   */
  public void shutdown() {
    // connection is set at construction and never cleared, so this always unbinds. A second
    // shutdown asks Android to unbind an unregistered connection, which it rejects with
    // IllegalArgumentException.
    if (connection != null) {
      // Cleared before unbinding so later calls return FAIL or null instead of reaching the
      // service.
      tangoService = null;
      parent.unbindService(connection);
    }
  }

  /**
   * Synchronously updates tango data.
   * @return The service's result, or <code>-1</code> if the service is not bound or the call fails.
   */
  public int applicationDoStep() {
    if (tangoService == null) {
      return FAIL;
    }

    try {
      return tangoService.applicationDoStep();
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    return FAIL;
  }

  /**
   * Get the most recent VioStatus.
   * @param matrixFormat format for pose matrix
   * @return The vio status for this tango object.
   */
  public VioStatus getLatestStatus(int matrixFormat) {
    if (tangoService == null) {
      return null;
    }

    try {
      VioStatus status = new VioStatus();
      // The service fills status in place. A non-SUCCESS result, an unbound service and a remote
      // failure all yield null.
      int ret = tangoService.vioGetLatestPose(matrixFormat, status);
      if (ret != SUCCESS) {
        return null;
      }

      return status;

    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Requires a bound service: tangoService is dereferenced without a null check.
   */
  public int saveSparseMap(String sparseMapFullPathName) {
    try {
      return tangoService.vioSaveSparseMap(sparseMapFullPathName);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return FAIL;
  }




  /**
   * Get the latest video frame as a bitmap.
   * @return A bitmap of the current video frame.
   */
  public Bitmap getVideoFrameBitmap() {
    try {
      // One-time setup, keyed on rsOutAlloc. The resolution is read only once, and a null service
      // here is not caught.
      if (rsOutAlloc == null) {
        int[] videoFrameWidthHeight = tangoService.videoGetResolution();
        int w = videoFrameWidthHeight[0];
        int h = videoFrameWidthHeight[1];

        // One luma byte per pixel plus half again for subsampled chroma. For example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        videoFrameBufferSize = w * h * 3 / 2;
        videoFrameBuffer = new byte[videoFrameBufferSize];

        rs = RenderScript.create(parent);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // A flat byte allocation sized to the buffer, so copyFrom moves the whole frame.
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(videoFrameBufferSize);
        rsInAlloc = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        // The output allocation and the bitmap share the w x h RGBA layout, so copyTo fills the
        // bitmap directly.
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h);
        rsOutAlloc = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        videoFrameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }

      ImageFrame videoFrame = new ImageFrame();
      int getVideoFrameResult = tangoService.videoGetLatestFrame(videoFrame);
      if (getVideoFrameResult != SUCCESS) {
        Log.w(TAG, "videoGetLatestFrame returned " + getVideoFrameResult);
        return null;
      }

      ParcelFileDescriptor imageFileDescriptor = videoFrame.parcelFileDescriptor;
      FileInputStream fileStream = new FileInputStream(imageFileDescriptor.getFileDescriptor());
      // A pipe may hand the frame over in pieces, so reading goes on until the buffer is full or
      // the stream ends.
      int bytesRead = 0;
      int count;
      try {
        while (bytesRead < videoFrameBufferSize && (count = fileStream.read(videoFrameBuffer,
            bytesRead, videoFrameBufferSize - bytesRead)) > 0) {
          bytesRead += count;
        }
      } finally {
        fileStream.close();
        // Each frame arrives with its own descriptor, so it is closed here after the read.
        imageFileDescriptor.close();
      }

      rsInAlloc.copyFrom(videoFrameBuffer);
      yuvToRgbIntrinsic.setInput(rsInAlloc);
      yuvToRgbIntrinsic.forEach(rsOutAlloc);
      rsOutAlloc.copyTo(videoFrameBitmap);

      // The same bitmap instance is returned every call and overwritten by the next one. Callers
      // that keep it will see later frames.
      return videoFrameBitmap;

    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  ////////// Package-protected methods

  /**
   * @return A width, height length-2 array describing the depth map resolution.
   */
  int[] depthGetResolution() {
    try {
      return tangoService.depthGetResolution();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return null;
  }
}
