package com.google.atap.tango.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.google.atap.tango.uxsupportlibrary.R;

/**
 * HoldSteadyComponent provides an Android View which visualizes whether the
 * device is being held steady.
 */
class HoldSteadyComponent extends FrameLayout {

  // Maximum angle for the entire layout (frame + traces + bubble level) to turn.
  private static final float MAX_SHAKE_ANGLE = 30.0f;
  // Time window in ms in which shake events are filtered out.
  private static final long SHAKE_STOP_THRESHOLD_IN_MS = 300;

  // Duration for a predefined animation or gesture.
  private static final long SHAKE_ANIMATION_DURATION_IN_MS = 250;
  private static final long TRACE_ANIMATION_DURATION_IN_MS = 350;
  private static final long STOP_SHAKE_ANIMATION_DURATION_IN_MS = 1500;
  private static final long OK_ANIMATION_DURATION_IN_MS = 250;

  // The direction to shake the frame.
  private static final int SHAKE_LEFT = -1;
  private static final int SHAKE_RIGHT = 1;

  // Views involved in this component.
  private HoldSteadyFrameView mFrame;
  // The traces next to the frame which act as a guideline for shake gestures.
  private View mTraceLeft1;
  private View mTraceLeft2;
  private View mTraceRight1;
  private View mTraceRight2;
  // The bubble level views.
  private View mBubbleLevelGroup;
  private View mBubbleLevelOk;
  private View mBubbleLevelErr;

  // Flag of whether a shake gesture is being performed.
  private boolean mIsShaking;
  // Current angle on which the frame group should shake to.
  private float mCurrentShakeAngle = MAX_SHAKE_ANGLE;
  // Time when the last ostensible shake event took place, used for filtering noise.
  private long mShakeDetectedTime;

  // Trigger flags for traces.
  private boolean mTraceRight2Ready;
  private boolean mTraceRight1Ready;
  private boolean mTraceLeft2Ready;
  private boolean mTraceLeft1Ready;

  // Whether the bubble level view should be displayed.
  private boolean mIsBubbleLevelEnabled = false;
  // Bubble level related supporting data.
  private int mBubbleLevelMaxY;
  private float[] mGravity = new float[3];
  private float[] mGeomagnetic = new float[3];
  private float[] mR = new float[9];
  private float[] mI = new float[9];
  private float[] mRemappedR = new float[9];
  private float[] mOrientation = new float[3];

  // The view animators defined for this component.
  private ValueAnimator mShakeAnimator;
  private ValueAnimator mAngleAnimator;
  private ValueAnimator mAlphaAnimator;

  // Callback listeners.
  private HoldSteadyComponentListener mHoldSteadyComponentListener;

  public HoldSteadyComponent(Context context) {
    super(context);
    init(context);
  }

  public HoldSteadyComponent(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public HoldSteadyComponent(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Make sure this component is hosted by a grandparent which implements
   * {@code HoldSteadyComponentListener}.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    try {
      // The listener is the grandparent, not the direct parent. The cast failure is rethrown with
      // a message naming the host class that lacks the interface.
      mHoldSteadyComponentListener = (HoldSteadyComponentListener) getParent().getParent();
    } catch (ClassCastException e) {
      throw new ClassCastException(
          getParent().getParent().toString() + " must implement "
              + HoldSteadyComponentListener.class.getName()
      );
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Cleared so that fades running after detach skip the callbacks.
    mHoldSteadyComponentListener = null;
  }

  /**
   * Listen to visibility changes to make sure this component is reset when being
   * hidden, due to the fact that the internal members might conflict with each
   * other.
   */
  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility != View.VISIBLE) {
      // Hiding stops any running shake loop, fades and traces, so a later show starts from the
      // default state.
      reset();
    }
  }

  /**
   *  Invoked if the device was shaken by user. Note that the view animation
   *  triggered will not perfectly match the shake action performed.
   */
  protected void shakeDetected() {
    if (mAngleAnimator != null) {
      // A new shake restores full amplitude and cancels any wind-down in progress. The field is
      // nulled so the next swing end can start a fresh stop animation. The end listener goes
      // first, since the shake itself goes on.
      mAngleAnimator.removeAllListeners();
      mAngleAnimator.cancel();
      mAngleAnimator = null;
    }
    mCurrentShakeAngle = MAX_SHAKE_ANGLE;
    mShakeDetectedTime = SystemClock.elapsedRealtime();
    if (!mIsShaking) {
      mIsShaking = true;
      // mIsShaking was just set to true, so this fades the OK frame out and reports the animation
      // start.
      triggerFrameOkAnimation(!mIsShaking);
      triggerFrameGroupShakeAnimation(SHAKE_RIGHT, true);
    }
  }

  /**
   * Sets whether the bubble level should be displayed.
   */
  protected void setBubbleLevelEnabled(boolean enabled) {
    mIsBubbleLevelEnabled = enabled;
    if (!mIsBubbleLevelEnabled) {
      // Disabling hides at once. Enabling shows nothing until the next orientation update.
      mBubbleLevelGroup.setVisibility(GONE);
    }
  }

  /**
   * Reacts to the orientation change for setting the bubble level view.
   *
   * @param normalizedDegree The orientation of device, in degree, describing
   *                         how much the device's rotation is off from front,
   *                         with a negative/positive sign indicating
   *                         left/right rotation.
   */
  protected void deviceOrientationChanged(float normalizedDegree) {
    if (!mIsBubbleLevelEnabled) {
      return;
    }
    // Maps -90..90 degrees linearly onto -maxY..maxY pixels. For example, with maxY = 40, 45
    // degrees gives 135 / 180 * 80 - 40 = 20.
    float translation = (normalizedDegree + 90.0f) / 180.0f * (mBubbleLevelMaxY * 2) -
        mBubbleLevelMaxY;
    // The OK bubble is opaque at 0 degrees, half transparent at ±22.5 and fully transparent at
    // ±45.
    mBubbleLevelOk.setAlpha(-Math.abs(normalizedDegree) * 2 / 90.0f + 1);
    mBubbleLevelOk.setTranslationY(translation);
    mBubbleLevelErr.setTranslationY(translation);
    // The fade-in runs only on the transition to visible, after a 1000 ms delay. Later updates
    // only move the bubbles.
    if (mBubbleLevelGroup.getVisibility() != View.VISIBLE) {
      mBubbleLevelGroup.setAlpha(0.0f);
      mBubbleLevelGroup.setVisibility(VISIBLE);
      mBubbleLevelGroup.animate().setStartDelay(1000).alpha(1.0f);
    }
  }

  /**
   * Resets all internal states to default.
   */
  protected void reset() {
    // Cleared first: cancelling the shake animator runs its end callback, which would otherwise
    // start another swing.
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
    mTraceRight2Ready = false;
    mTraceRight1Ready = false;
    mTraceLeft2Ready = false;
    mTraceLeft1Ready = false;
    // These calls reach the frame view's overrides, so they reset the drawn rotation and the OK
    // overlay alpha.
    mFrame.setRotation(0.0f);
    mFrame.setAlpha(1.0f);
    mTraceLeft1.setVisibility(GONE);
    mTraceLeft2.setVisibility(GONE);
    mTraceRight1.setVisibility(GONE);
    mTraceRight2.setVisibility(GONE);
    mBubbleLevelGroup.setVisibility(GONE);
    mBubbleLevelGroup.setRotation(0.0f);
    mBubbleLevelOk.setAlpha(1.0f);
    mBubbleLevelOk.setTranslationY(0.0f);
    mBubbleLevelErr.setTranslationY(0.0f);
  }

  /**
   * Shared initialization code across the constructors.
   * @param context android context.
   */
  private void init(Context context) {
    final View root = LayoutInflater.from(context).inflate(R.layout.component_hold_steady, this);
    mFrame = root.findViewById(R.id.frame);
    mTraceLeft1 = root.findViewById(R.id.trace_left_1);
    mTraceLeft2 = root.findViewById(R.id.trace_left_2);
    mTraceRight1 = root.findViewById(R.id.trace_right_1);
    mTraceRight2 = root.findViewById(R.id.trace_right_2);
    mBubbleLevelGroup = root.findViewById(R.id.bubble_level_group);
    mBubbleLevelOk = root.findViewById(R.id.bubble_level_ok);
    mBubbleLevelErr = root.findViewById(R.id.bubble_level_err);
    mBubbleLevelMaxY =
        getResources().getDimensionPixelSize(R.dimen.hold_steady_bubble_level_max_y);
    // Puts traces and the bubble level into their hidden starting state.
    reset();
  }

  /**
   * The reciprocal view animation triggered by defined shake gesture.
   *
   * @param direction The direction to start the animation.
   * @param start Whether this is the very beginning of the view animation.
   */
  private void triggerFrameGroupShakeAnimation(final int direction, boolean start) {
    // Only start winding down the shake after a transient moment without new shake events.
    if (mAngleAnimator == null &&
        SystemClock.elapsedRealtime() - mShakeDetectedTime > SHAKE_STOP_THRESHOLD_IN_MS) {
      // Checked at every swing end. Winding down starts once, after more than 300 ms without a new
      // shake event, and only if no stop animation exists yet.
      triggerFrameGroupShakeStopAnimation();
    }

    // This shake gesture was an end of this round of shake.
    if (!mIsShaking) {
      // mIsShaking becomes false only when the stop animation ends or on reset.
      return;
    }

    // Every swing re-arms all traces, so each trace fires at most once per swing.
    mTraceRight2Ready = true;
    mTraceRight1Ready = true;
    mTraceLeft2Ready = true;
    mTraceLeft1Ready = true;
    if (mShakeAnimator != null) {
      mShakeAnimator.cancel();
    }

    // Start from center of the group on the first swing.
    mShakeAnimator = ValueAnimator.ofFloat(start ? 0.0f : direction * SHAKE_LEFT, direction);
    mShakeAnimator.setDuration(SHAKE_ANIMATION_DURATION_IN_MS);
    mShakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // mCurrentShakeAngle shrinks while the stop animation runs, so the swings decay.
        float rotation = (float) animation.getAnimatedValue() * mCurrentShakeAngle;
        mFrame.setRotation(rotation);
        mBubbleLevelGroup.setRotation(rotation);

        // Traces fire only at full amplitude, not during wind-down.
        if (mCurrentShakeAngle < MAX_SHAKE_ANGLE) {
          return;
        }

        // Traces on the side the frame is leaving fire at 15 and 30 degrees. A 0.5 degree
        // tolerance is used because update frames rarely land on the exact angle.
        if (direction == SHAKE_LEFT && rotation > 0) {
          if (mTraceRight1Ready &&
              Math.abs(rotation - MAX_SHAKE_ANGLE / 2) < 0.5f) {
            mTraceRight1Ready = false;
            triggerTraceAnimation(mTraceRight1);
          } else if (mTraceRight2Ready &&
              Math.abs(rotation - MAX_SHAKE_ANGLE) < 0.5f) {
            mTraceRight2Ready = false;
            triggerTraceAnimation(mTraceRight2);
          }
        } else if (direction == SHAKE_RIGHT && rotation < 0) {
          if (mTraceLeft1Ready &&
              Math.abs(rotation + MAX_SHAKE_ANGLE / 2) < 0.5f) {
            mTraceLeft1Ready = false;
            triggerTraceAnimation(mTraceLeft1);
          } else if (mTraceLeft2Ready &&
              Math.abs(rotation + MAX_SHAKE_ANGLE) < 0.5f) {
            mTraceLeft2Ready = false;
            triggerTraceAnimation(mTraceLeft2);
          }
        }
      }
    });
    mShakeAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Reversing the direction makes the swings ping-pong until mIsShaking is cleared.
        triggerFrameGroupShakeAnimation(direction * SHAKE_LEFT, false);
      }
    });
    mShakeAnimator.start();
  }

  /**
   * The view animation triggered once the shake gesture has stopped.
   */
  private void triggerFrameGroupShakeStopAnimation() {
    // Decays the amplitude from its current value to 0 over 1500 ms.
    mAngleAnimator = ValueAnimator.ofFloat(mCurrentShakeAngle, 0.0f);
    mAngleAnimator.setDuration(STOP_SHAKE_ANIMATION_DURATION_IN_MS);
    mAngleAnimator.setInterpolator(new DecelerateInterpolator());
    mAngleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        mCurrentShakeAngle = (float) animation.getAnimatedValue();
      }
    });
    mAngleAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Full decay ends the shake, stops the swing and fades the OK frame back in with an end
        // notification.
        mIsShaking = false;
        mShakeAnimator.cancel();
        triggerFrameOkAnimation(!mIsShaking);
      }
    });
    mAngleAnimator.start();
  }

  /**
   * Fades the OK frame in or out and notifies the listener.
   *
   * @param isOk Whether the hold steady animation is ending (true) or starting (false).
   */
  private void triggerFrameOkAnimation(boolean isOk) {
    // The new fade starts from the frame's current alpha, so an interrupted fade continues without
    // a jump.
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
    // getAlpha and setAlpha here are the frame view's overrides, which control only the OK
    // overlay.
    mAlphaAnimator = ValueAnimator.ofFloat(mFrame.getAlpha(), isOk ? 1.0f : 0.0f);
    mAlphaAnimator.setDuration(OK_ANIMATION_DURATION_IN_MS);
    mAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        mFrame.setAlpha((float) animation.getAnimatedValue());
      }
    });
    mAlphaAnimator.start();
  }

  /**
   * Triggers the trace animation by turning the trace views on and off.
   *
   * @param trace The trace to animate.
   */
  private void triggerTraceAnimation(final View trace) {
    // The trace appears at full alpha and fades to 0 over 350 ms. It is then hidden and its alpha
    // restored to 1 for its next use.
    trace.setVisibility(VISIBLE);
    trace.animate().alpha(0.0f).setDuration(TRACE_ANIMATION_DURATION_IN_MS).withEndAction(
        new Runnable() {
          @Override
          public void run() {
            trace.setVisibility(GONE);
            trace.setAlpha(1.0f);
          }
        }
    );
  }

  /**
   * Must be implemented by the grandparent view, which is checked on attach.
   */
  interface HoldSteadyComponentListener {
    void onHoldSteadyAnimationStart();
    void onHoldSteadyAnimationEnd();
  }
}
