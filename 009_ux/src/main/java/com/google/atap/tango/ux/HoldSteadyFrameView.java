/*
 * Draws the hold-steady frame as two centred bitmaps: the error bitmap at full opacity and the OK
 * bitmap over it at a variable alpha, both rotated about a pivot at mid-width and a y taken from a
 * dimension resource. setRotation and setAlpha are overridden to store values in fields and
 * invalidate, so the view's own transform and opacity stay untouched and onDraw applies them to
 * the canvas instead. getAlpha reads the OK alpha back, so an animator can start from the current
 * blend.
 */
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
 * Draws the hold-steady frame, rotated around a pivot, with the OK bitmap blended
 * over the error bitmap.
 */
public class HoldSteadyFrameView extends View {

    private Paint mAntiAliasPaint;

    private Bitmap mFrameErrBitmap;

    private Bitmap mFrameOkBitmap;

    private int mFrameOkAlpha;

    private float mRotation;

    private float mTransformPivotY;

    public HoldSteadyFrameView(Context context) {
        super(context);
        init();
    }

    public HoldSteadyFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoldSteadyFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setRotation(float rotation) {
        mRotation = rotation;
        invalidate();
    }

    @Override
    public void setAlpha(float alpha) {
        // Scales to 0..255 with truncation; for example 0.5 gives 127, so getAlpha then returns
        // about 0.498 rather than exactly 0.5.
        mFrameOkAlpha = (int) (alpha * 255);
        invalidate();
    }

    @Override
    public float getAlpha() {
        return mFrameOkAlpha / 255.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset because the shared paint still holds the OK alpha from the previous draw.
        mAntiAliasPaint.setAlpha(255);

        canvas.save();
        canvas.rotate(mRotation, getWidth() / 2,
                mTransformPivotY);

        canvas.drawBitmap(mFrameErrBitmap,
                getWidth() / 2.0f - mFrameErrBitmap.getWidth() / 2.0f,
                getHeight() / 2.0f - mFrameErrBitmap.getHeight() / 2.0f,
                mAntiAliasPaint);

        // At zero the OK bitmap would be invisible, so only the error bitmap is drawn.
        if (mFrameOkAlpha > 0) {
            mAntiAliasPaint.setAlpha(mFrameOkAlpha);
            canvas.drawBitmap(mFrameOkBitmap,
                    getWidth() / 2.0f - mFrameOkBitmap.getWidth() / 2.0f,
                    getHeight() / 2.0f - mFrameOkBitmap.getHeight() / 2.0f,
                    mAntiAliasPaint);
        }

        canvas.restore();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mRotation = 0;

        mFrameOkAlpha = 255;

        mAntiAliasPaint = new Paint();
        mAntiAliasPaint.setAntiAlias(true);
        mAntiAliasPaint.setFilterBitmap(true);

        mTransformPivotY = getResources().getDimensionPixelOffset(
                R.dimen.hold_steady_frame_transform_pivot_y);

        mFrameErrBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.hold_steady_frame_err);
        mFrameOkBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.hold_steady_frame_ok);
    }
}
