/*
 * Shows an overlay built around a hold-steady component and passes shake and device-orientation
 * events to that component only while the overlay is showing. show and hide toggle a showing flag,
 * and hide either fades the view out over 500 ms or hides it at once. Both hide paths end in
 * onHideEnded, which sets the view to GONE, restores full opacity and resets the component. The
 * title text changes as the component reports the start and end of its animation.
 */
package com.google.atap.tango.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.atap.tango.uxsupportlibrary.R;

class ConnectionLayout extends FrameLayout implements
  HoldSteadyComponent.HoldSteadyComponentListener {


    /**
     * Duration in milliseconds passed to the view animator for the fade-out.
     */
    private final static long LAYOUT_FADE_DURATION = 500;

    private HoldSteadyComponent mHoldSteadyComponent = null;
    private TextView mTitleTextView = null;
    /**
     * Cleared at the start of hide, before any fade has finished, so events arriving during a fade
     * are already dropped.
     */
    private boolean mIsShowing = false;

    public ConnectionLayout(Context context) {
        super(context);
        init(context);

    }

    public ConnectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConnectionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void onShakeDetected() {
        if (!mIsShowing) {
            return;
        }

        mHoldSteadyComponent.shakeDetected();
    }

    protected void onDeviceOrientationChanged(float deviceOrientation) {
        if (!mIsShowing) {
            return;
        }

        mHoldSteadyComponent.deviceOrientationChanged(deviceOrientation);
    }

    protected boolean isShowing() {
        return mIsShowing;
    }

    /**
     * The bubble-level setting is applied on every call, but reset and visibility change only on
     * the move from hidden to showing.
     */
    protected void show(boolean enableBubbleLevel) {
        mHoldSteadyComponent.setBubbleLevelEnabled(enableBubbleLevel);

        if (!mIsShowing) {
            mHoldSteadyComponent.reset();
            mIsShowing = true;
            setVisibility(View.VISIBLE);
        }
    }

    protected void hide(boolean fadeOut) {
        if (!mIsShowing) {
            return;
        }

        mIsShowing = false;
        if (fadeOut) {
            triggerFadeOutAnimation();
        }
        else {
            onHideEnded();
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_connection, this, true);
        mHoldSteadyComponent = v.findViewById(R.id.component_hold_steady);

        mTitleTextView = v.findViewById(R.id.connection_layout_title);

        // hide() returns at once while not showing, so the layout is put straight into its
        // hidden state.
        onHideEnded();
    }

    private void onHideEnded() {
        setVisibility(View.GONE);
        // Opacity goes back to 1 so a view shown again after a fade-out is not left fully
        // transparent.
        setAlpha(1);

        mHoldSteadyComponent.reset();
    }

    private void triggerFadeOutAnimation() {
        animate()
                .alpha(0)
                .setDuration(LAYOUT_FADE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs once the alpha animation reaches 0, finishing the hide.
                        onHideEnded();
                    }
                });

    }

    /**
     * Called by the hold-steady component, which this layout listens to.
     */
    public void onHoldSteadyAnimationStart() {
        mTitleTextView.setText(R.string.connection_layout_message_still);
    }

    public void onHoldSteadyAnimationEnd() {
        mTitleTextView.setText(R.string.connection_layout_message_tight);
    }
}
