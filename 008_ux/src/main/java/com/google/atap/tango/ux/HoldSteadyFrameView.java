package com.google.atap.tango.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.atap.tango.uxsupportlibrary.R;

/**
 * A View which draws the frame for the center area.
 */
class HoldSteadyFrameView extends View {

  // The rotation of this view, in degree.
  private float mRotation = 0.0f;
  // The pivot position for this view while rotation.
  private float mTransformPivotY;
  // Bitmaps/Alpha values used for blending when the device is not in stable state.
  private int mFrameOkAlpha = 255;
  private Bitmap mFrameErrBitmap;
  private Bitmap mFrameOkBitmap;

  // Only one paint is needed since it is only used in onDraw.
  private Paint mAntiAliasPaint;

  public HoldSteadyFrameView(Context context) {
    super(context);
    init();
  }

  public HoldSteadyFrameView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public HoldSteadyFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Sets the rotation for the frame, in degree.
   *
   * @param rotation Rotation.
   */
  @Override
  public void setRotation(float rotation) {
    // Does not call super. The rotation is applied to the canvas in onDraw around a custom pivot
    // rather than to the view itself.
    mRotation = rotation;
    invalidate();
  }

  /**
   * Sets the alpha of the OK frame drawn over the error frame in onDraw.
   * The view's own alpha is left untouched.
   */
  @Override
  public void setAlpha(float alpha) {
    // Truncates to 0..255, so 0.5 stores 127, and getAlpha then returns about 0.498 rather than
    // 0.5.
    mFrameOkAlpha = (int) (alpha * 255);
    invalidate();
  }

  /**
   * @return The alpha of the OK frame.
   */
  @Override
  public float getAlpha() {
    return mFrameOkAlpha / 255.0f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Draw the frames.
    mAntiAliasPaint.setAlpha(255);
    canvas.save();
    // Pivot X is the view center, while pivot Y comes from a dimension resource.
    canvas.rotate(mRotation, getWidth() / 2, mTransformPivotY);
    // Both bitmaps are centered in the view, with the OK frame layered on top of the error frame.
    canvas.drawBitmap(
        mFrameErrBitmap,
        getWidth() / 2.0f - mFrameErrBitmap.getWidth() / 2.0f,
        getHeight() / 2.0f - mFrameErrBitmap.getHeight() / 2.0f,
        mAntiAliasPaint);
    // A fully transparent OK overlay is skipped.
    if (mFrameOkAlpha > 0) {
      mAntiAliasPaint.setAlpha(mFrameOkAlpha);
      canvas.drawBitmap(
          mFrameOkBitmap,
          getWidth() / 2.0f - mFrameOkBitmap.getWidth() / 2.0f,
          getHeight() / 2.0f - mFrameOkBitmap.getHeight() / 2.0f,
          mAntiAliasPaint);
    }
    canvas.restore();
  }

  /**
   * Initialize internal stateful members.
   */
  private void init() {
    setLayerType(LAYER_TYPE_SOFTWARE, null);
    mAntiAliasPaint = new Paint();
    mAntiAliasPaint.setAntiAlias(true);
    mAntiAliasPaint.setFilterBitmap(true);

    mTransformPivotY = getResources()
        .getDimensionPixelSize(R.dimen.hold_steady_frame_transform_pivot_y);
    mFrameErrBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hold_steady_frame_err);
    mFrameOkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hold_steady_frame_ok);
  }
}
