package com.google.atap.tangoclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.google.atap.tangoapi.VioStatus;

public class TangoCameraView extends ImageView {
  // Cleared by stopPreview on the UI thread and read by the worker.
  private volatile TangoClient mHelper;
  private Bitmap mBitmap;
  private volatile OnStatusUpdateListener mCallback;
  private boolean mIsStrictSynced;

  public TangoCameraView(Context context) {
    super(context);
  }

  public TangoCameraView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TangoCameraView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Starts continuously sending data to this view until {@link #stopPreview} is called.
   * @param helper TangoClient
   * @param callback Receives the latest status after each frame; may be null.
   * @param strictSync Setting strictSync true will force image and pose syncing, preventing image drifting.
   */
  public void startPreview(final TangoClient helper, OnStatusUpdateListener callback, final boolean strictSync) {
    mHelper = helper;
    mCallback = callback;
    mIsStrictSynced = strictSync;

    // Each call starts a new worker. It loops until stopPreview clears mHelper. In strict-sync
    // mode it produces one frame and exits, so getUpdate starts another thread per frame.
    Thread worker = new Thread(new Runnable() {
      @Override
      public void run() {
        while (mHelper != null) {
          try {
            // Update the internal state of the Tango service.
            mHelper.applicationDoStep();

            // Set image data
            mBitmap = mHelper.getVideoFrameBitmap();
            // setImageBitmap must run on the UI thread, hence post. mBitmap is the same instance
            // TangoClient reuses every frame, and it is null when a fetch failed.
            post(new Runnable() {
              @Override
              public void run() {
                try {
                  setImageBitmap(mBitmap);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });

            // Send status data to callback interface
            if (mCallback != null) {
              mCallback.onStatusUpdate(mHelper.getLatestStatus(TangoClient.POSE_ESTIMATOR));
            }

            // In non-strict synced mode, throttle frame rate
            if (!strictSync) {
              // The 10 ms pause caps the loop at about 100 iterations per second, plus the time
              // the step itself takes.
              Thread.sleep(10);
            } else {
              break;
            }
          } catch (Exception e) {
            // The exception is logged and the loop continues. In strict mode the break is skipped,
            // so the frame is retried until one succeeds or stopPreview is called.
            e.printStackTrace();
          }
        }
      }
    });
    worker.start();
  }

  /**
   * In strict-synced mode, the view will cease to produce a frame after each call, so call this again
   * to get the next frame.  Does nothing in non-synced mode.
   */
  public void getUpdate() {
    // Reuses the helper and callback from the last startPreview. After stopPreview mHelper is
    // null, so the new thread exits at once.
    if (mIsStrictSynced) {
      startPreview(mHelper, mCallback, true);
    } else {
      Log.w("TangoCameraView", "getUpdate is a no-op when called with strict syncing disabled.");
    }
  }

  public void stopPreview() {
    // The worker tests mHelper only at the top of each loop, so the iteration in progress still
    // runs.
    mHelper = null;
    mCallback = null;
  }

  public interface OnStatusUpdateListener {
    public void onStatusUpdate(VioStatus currentStatus);
  }
}
