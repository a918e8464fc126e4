package com.google.atap.tango.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.google.atap.tango.uxsupportlibrary.R;

/**
 * A UI component that conveys to the user how to hold the device while scanning.
 *
 * This component provides a viewfinder and responds to user behaviour to provide feedback
 * suggesting how to hold the device to get a useable image.
 */
class HoldSteadyComponent extends FrameLayout {

    /**
     * The maximum angle the frame is shaken
     */
    private static final float MAX_SHAKE_ANGLE = 30.0f;

    /**
     * The time between the framegroup stops rotating and ceasing the shake animation
     */
    private static final long SHAKE_STOP_THRESHOLD_IN_MS = 300;

    /**
     * The duration of the framegroup shake animation
     */
    private static final long SHAKE_ANIMATION_DURATION_IN_MS = 250;

    /**
     * The duration of a group of trace lines fading out
     */
    private static final long TRACE_ANIMATION_DURATION_IN_MS = 350;

    /**
     * The duration of the animation to stop shaking
     */
    private static final long STOP_SHAKE_ANIMATION_DURATION_IN_MS = 1500;

    /**
     * The duration of a transition between ok and error
     */
    private static final long OK_ANIMATION_DURATION_IN_MS = 250;

    /**
     * Constants that indicate sliding left
     */
    private static final int SHAKE_LEFT = -1;

    /**
     * Constants that indicate sliding right
     */
    private static final int SHAKE_RIGHT = 1;

    /**
     * The current maximum shake angle
     */
    private float mCurrentShakeAngle = MAX_SHAKE_ANGLE;

    /**
     * the animation of the framegroup to its current position
     */
    private ValueAnimator mShakeAnimator;

    /**
     * The animator that decreases the shake angle when shaking stops
     */
    private ValueAnimator mAngleAnimator;

    /**
     * The animation of the alpha of the frame when ok/error
     */
    private ValueAnimator mAlphaAnimator;

    private HoldSteadyFrameView mFrame;

    private View mTraceLeft1;

    private boolean mTraceLeft1Ready;

    private View mTraceLeft2;

    private boolean mTraceLeft2Ready;

    private View mTraceRight1;

    private boolean mTraceRight1Ready;

    private View mTraceRight2;

    private boolean mTraceRight2Ready;

    /**
     * true to show the bubble level
     */
    private boolean mIsBubbleLevelEnabled = false;

    private View mBubbleLevelGroup;

    private View mBubbleLevelOk;

    private View mBubbleLevelErr;

    /**
     * the bubble level max y translation in pixels
     */
    private int mBubbleLevelMaxY;

    // the time the last shake was detected, in milliseconds
    private long mShakeDetectedTime;

    // is the framegroup shaking
    private boolean mIsShaking;

    // Sensor related fields, which are used to draw a digital bubble level
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float[] mR = new float[9];
    private float[] mI = new float[9];
    private float[] mRemappedR = new float[9];
    private float[] mOrientation = new float[3];
    private SensorManager mSensorManager;

    // Told when the shake animation starts and ends.
    private HoldSteadyComponentListener mHoldSteadyComponentListener;

    public HoldSteadyComponent(Context context) {
        super(context);
        init(context);
    }

    public HoldSteadyComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HoldSteadyComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A callback of a SensorEventListener that will be called when accelerometer and geomagnetic
     * sensor values have changed.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Low-pass weight: each reading moves the stored vector 20% toward the new value.
            // Starting from 0, a reading of 9.8 gives 1.96, then a second one gives 3.53.
            final float alpha = 0.8f;

            // Isolate the force of gravity with the low-pass filter.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
                    mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
                    mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
                    mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
                    mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
                    break;
                default:
                    break;
            }

            // Combine these to get the rotation matrix. One can think of a rotation matrix
            // as the transformation matrix to go from device attitude to the world attitude
            // based on the rotation in sensor frame.
            boolean success = SensorManager.getRotationMatrix(mR, mI, mGravity, mGeomagnetic);
            // Transform rotation matrix into azimuth/pitch/roll
            if (success) {
                // Get rotation matrix in the device's orientation.
                SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X,
                        SensorManager.AXIS_Z, mRemappedR);
                // Pitch comes from the remapped matrix in radians, in -π/2..π/2, and is passed on
                // in degrees.
                SensorManager.getOrientation(mRemappedR, mOrientation);
                updateBubbleLevel((float) Math.toDegrees(mOrientation[1]));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // No action necessary.
        }
    };

    /**
     * Make sure this component is hosted by a grandparent which implements
     * {@code HoldSteadyComponentListener}.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            mHoldSteadyComponentListener = (HoldSteadyComponentListener) getParent().getParent();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParent().getParent().toString() + " must implement "
                    + HoldSteadyComponentListener.class.getName());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHoldSteadyComponentListener = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            // Listeners for the bubble level.
            if (mIsBubbleLevelEnabled) {
                // One listener takes both sensors, and onSensorChanged tells them apart by type.
                mSensorManager.registerListener(mSensorEventListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST);
                mSensorManager.registerListener(mSensorEventListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
            // Hiding returns the view to rest, so the next show starts with no shake, no traces
            // and a fully OK frame.
            reset();

            // Unregister to save power.
            if (mIsBubbleLevelEnabled) {
                mSensorManager.unregisterListener(mSensorEventListener);
            }
        }
    }

    // Call when a shake is detected
    protected void shakeDetected() {
        // The wind-down's end listener is removed before cancelling, so the shake and its swing
        // go on, at full amplitude again.
        if (mAngleAnimator != null) {
            // the user wants it to come back immediately, so stop and reset amplitude
            mAngleAnimator.removeAllListeners();
            mAngleAnimator.cancel();
            // Must be null again, because triggerFrameGroupShakeAnimation only starts a new
            // wind-down when this is null.
            mAngleAnimator = null;
        }
        mCurrentShakeAngle = MAX_SHAKE_ANGLE;
        // record the time of the event, so we can cancel the animation later
        mShakeDetectedTime = SystemClock.elapsedRealtime();
        if (!mIsShaking) {
            mIsShaking = true;
            // mIsShaking was just set true, so this fades the frame to the error look (OK alpha
            // 0).
            triggerFrameOkAnimation(!mIsShaking);
            // The first swing runs from upright to the right.
            triggerFrameGroupShakeAnimation(SHAKE_RIGHT, true);
        }
    }

    /**
     * Sets whether the bubble level should be displayed, and its sensors heard while shown.
     */
    protected void setBubbleLevelEnabled(boolean enabled) {
        mIsBubbleLevelEnabled = enabled;
        if (!mIsBubbleLevelEnabled) {
            mBubbleLevelGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the bubble level to the orientation of the device, in degrees off from front.
     */
    protected void deviceOrientationChanged(float normalizedDegree) {
        if (!mIsBubbleLevelEnabled) {
            return;
        }
        updateBubbleLevel(normalizedDegree);
    }

    /**
     * Reset this component back to its initial state.
     */
    protected void reset() {
        // Cleared first: cancelling the shake animator runs its end callback, which would
        // otherwise start another swing.
        mIsShaking = false;
        if (mShakeAnimator != null) {
            mShakeAnimator.cancel();
        }

        if (mAngleAnimator != null) {
            mAngleAnimator.cancel();
        }

        if (mAlphaAnimator != null) {
            mAlphaAnimator.cancel();
        }

        // Disarms the traces so no stray update can show one after a reset.
        mTraceRight2Ready = mTraceRight1Ready = mTraceLeft2Ready = mTraceLeft1Ready = false;

        mFrame.setRotation(0);
        mFrame.setAlpha(1);

        mTraceLeft1.setVisibility(View.GONE);
        mTraceLeft2.setVisibility(View.GONE);
        mTraceRight1.setVisibility(View.GONE);
        mTraceRight2.setVisibility(View.GONE);

        // Bubble level group
        mBubbleLevelGroup.setVisibility(mIsBubbleLevelEnabled ? View.VISIBLE : View.GONE);
        mBubbleLevelGroup.setRotation(0);
        mBubbleLevelOk.setAlpha(1.0f);
        mBubbleLevelOk.setTranslationY(0);
        mBubbleLevelErr.setTranslationY(0);
    }

    private void init(Context context) {
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.component_hold_steady, this);
        mFrame = rootView.findViewById(R.id.frame);
        mTraceLeft1 = rootView.findViewById(R.id.trace_left_1);
        mTraceLeft2 = rootView.findViewById(R.id.trace_left_2);
        mTraceRight1 = rootView.findViewById(R.id.trace_right_1);
        mTraceRight2 = rootView.findViewById(R.id.trace_right_2);

        // Initialize bubble level views and sensors.
        mBubbleLevelGroup = rootView.findViewById(R.id.bubble_level_group);
        mBubbleLevelOk = rootView.findViewById(R.id.bubble_level_ok);
        mBubbleLevelErr = rootView.findViewById(R.id.bubble_level_err);
        mBubbleLevelMaxY = getResources().getDimensionPixelOffset(
                R.dimen.hold_steady_bubble_level_max_y);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mIsBubbleLevelEnabled) {
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Update the bubble level status, given the pitch of the device in degrees.
     */
    private void updateBubbleLevel(float pitch) {
        // Maps pitch -90..90 linearly onto -max..+max pixels. With max = 100 px, pitch 45 gives
        // 135 * 200 / 180 - 100 = 50, and pitch 0 gives 0.
        float bubbleLevelY = (pitch + 90) * (2.0f * mBubbleLevelMaxY) / 180 - mBubbleLevelMaxY;
        // 1 when level, 0.5 at 22.5°, 0 at ±45°, and below zero past 45°.
        float bubbleLevelAlpha = 1.0f - 2 * Math.abs(pitch) / 90;
        mBubbleLevelOk.setAlpha(bubbleLevelAlpha);
        mBubbleLevelOk.setTranslationY(bubbleLevelY);
        mBubbleLevelErr.setTranslationY(bubbleLevelY);
    }

    /**
     * Trigger the looping shake animation
     *
     * @param direction the direction the animation should travel; one of SHAKE_LEFT
     *            or SHAKE_RIGHT
     * @param start true if this is the start of the shake, false otherwise
     */
    private void triggerFrameGroupShakeAnimation(final int direction, final boolean start) {
        // Checked only at each swing boundary (every 250 ms). The wind-down therefore begins at
        // the first boundary more than 300 ms after the last shake, and only once, since a running
        // mAngleAnimator blocks another.
        if (mAngleAnimator == null &&
                SystemClock.elapsedRealtime() - mShakeDetectedTime > SHAKE_STOP_THRESHOLD_IN_MS) {
            // we've passed the threshold time, so they have to shake it again
            triggerFrameGroupShakeStopAnimation();
        }
        // Ends the self-rescheduling loop. This also stops the re-entry that a cancelled
        // animator's end callback causes.
        if (!mIsShaking) {
            // there's been a notification this shake period has ceased
            return;
        }

        // Rearms all four traces on each swing, so each can fire at most once per swing.
        mTraceRight2Ready = mTraceRight1Ready = mTraceLeft2Ready = mTraceLeft1Ready = true;

        if (mShakeAnimator != null) {
            // if the animator still runs, ensure it's cancelled then restarted
            mShakeAnimator.cancel();
        }
        // The first swing is a half sweep from 0 to direction. Later swings sweep fully from
        // -direction to direction, e.g. 1 to -1, which is 30° to -30° in 250 ms.
        mShakeAnimator = ValueAnimator.ofFloat(start ? 0 : direction * -1,
                direction);
        mShakeAnimator.setDuration(SHAKE_ANIMATION_DURATION_IN_MS);
        mShakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scaling by the current angle lets the wind-down shrink the swing without
                // restarting it.
                float value = (Float) animation.getAnimatedValue() * mCurrentShakeAngle;
                mFrame.setRotation(value);
                mBubbleLevelGroup.setRotation(value);

                // Traces appear only at full amplitude. This also makes MAX_SHAKE_ANGLE below
                // equal to mCurrentShakeAngle.
                if (mCurrentShakeAngle < MAX_SHAKE_ANGLE) {
                    // ignore these steps if the animation is slowing down
                    return;
                }

                // While swinging left on the right side, a trace fires when a frame lands within
                // 0.5° of 15° or 30°. If no frame lands in that 1°-wide window, that trace is not
                // shown on this swing.
                if (direction == SHAKE_LEFT && value > 0) {
                    if (mTraceRight1Ready && Math.abs(value - MAX_SHAKE_ANGLE / 2) < 0.5f) {
                        triggerTraceAnimation(mTraceRight1);
                        mTraceRight1Ready = false;
                    } else if (mTraceRight2Ready && Math.abs(value - MAX_SHAKE_ANGLE) < 0.5f) {
                        triggerTraceAnimation(mTraceRight2);
                        mTraceRight2Ready = false;
                    }
                } else if (direction == SHAKE_RIGHT && value < 0) {
                    if (mTraceLeft1Ready && Math.abs(value + MAX_SHAKE_ANGLE / 2) < 0.5f) {
                        triggerTraceAnimation(mTraceLeft1);
                        mTraceLeft1Ready = false;
                    } else if (mTraceLeft2Ready && Math.abs(value + MAX_SHAKE_ANGLE) < 0.5f) {
                        triggerTraceAnimation(mTraceLeft2);
                        mTraceLeft2Ready = false;
                    }
                }
            }
        });
        mShakeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Schedules the opposite swing. It also runs when the animator is cancelled, and
                // the mIsShaking check ends the loop then.
                triggerFrameGroupShakeAnimation(direction * -1, false);
            }
        });
        mShakeAnimator.start();
    }

    /**
     * Trigger the recovery animation when the user stops shaking
     */
    private void triggerFrameGroupShakeStopAnimation() {
        // The amplitude decays from its present value to 0 over 1.5 s, slowing toward the end.
        mAngleAnimator = ValueAnimator.ofFloat(mCurrentShakeAngle, 0);
        mAngleAnimator.setDuration(STOP_SHAKE_ANIMATION_DURATION_IN_MS);
        mAngleAnimator.setInterpolator(new DecelerateInterpolator());
        mAngleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentShakeAngle = (Float) animation.getAnimatedValue();
            }
        });
        mAngleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Must be cleared before cancelling the shake animator. Its end callback re-enters
                // triggerFrameGroupShakeAnimation and would otherwise schedule another swing.
                mIsShaking = false;
                mShakeAnimator.cancel();
                // mIsShaking is now false, so this fades back to OK.
                triggerFrameOkAnimation(!mIsShaking);
            }
        });
        mAngleAnimator.start();
    }

    /**
     * Animate the frame between OK and error
     *
     * @param isOk  {@code true} if it should go to OK, {@code false} for error
     */
    private void triggerFrameOkAnimation(boolean isOk) {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.cancel();
        }
        if (mHoldSteadyComponentListener != null) {
            if (isOk) {
                mHoldSteadyComponentListener.onHoldSteadyAnimationEnd();
            } else {
                mHoldSteadyComponentListener.onHoldSteadyAnimationStart();
            }
        }
        // Starting from the current alpha lets an interrupted fade continue without a jump.
        mAlphaAnimator = ValueAnimator.ofFloat(mFrame.getAlpha(), isOk ? 1.0f : 0.0f);
        mAlphaAnimator.setDuration(OK_ANIMATION_DURATION_IN_MS);
        mAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFrame.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        mAlphaAnimator.start();
    }

    /**
     * Show a trace line and let it fade away.
     */
    private void triggerTraceAnimation(final View trace) {
        trace.setVisibility(View.VISIBLE);
        trace.animate().alpha(0.0f).setDuration(TRACE_ANIMATION_DURATION_IN_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        trace.setVisibility(View.GONE);
                        // Restores opacity while hidden, so the next trigger starts fully visible.
                        trace.setAlpha(1.0f);
                    }
                });
    }

    /**
     * Must be implemented by the grandparent view, which is checked on attach.
     */
    interface HoldSteadyComponentListener {
        void onHoldSteadyAnimationStart();
        void onHoldSteadyAnimationEnd();
    }
}
