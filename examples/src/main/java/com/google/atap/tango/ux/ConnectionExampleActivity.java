/*
 * Puts a ConnectionLayout inside a FrameLayout and maps connection events (connecting, shake,
 * lean, connected) onto overlay calls. After each call it prints the overlay's visibility, title
 * and bubble position. Each event method acts first and reports second, so the printed line shows
 * the state right after the call, before any later animation frame runs.
 */
package com.google.atap.tango.ux;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.atap.tango.uxsupportlibrary.R;

/**
 * UX overlay (009 on 008): an activity whose layout holds the connection overlay.
 * ConnectionLayout is not public, so the activity sits in its package.
 */
public class ConnectionExampleActivity extends Activity {
    /**
     * Set in onCreate. report and every event method dereference it, so none of them may run
     * before onCreate.
     */
    private ConnectionLayout mConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        mConnection = new ConnectionLayout(this);
        content.addView(mConnection);
        setContentView(content);
        report("created");
    }

    /**
     * Looks up the title, bubble group and bubble views by id on every call. The bubble's
     * translationY is printed only while its group is VISIBLE; otherwise the word hidden is
     * printed.
     */
    public void report(String event) {
        TextView title = mConnection.findViewById(R.id.connection_layout_title);
        View bubbles = mConnection.findViewById(R.id.bubble_level_group);
        System.out.println(event + ": overlay " + (mConnection.getVisibility() == View.VISIBLE
                ? "visible" : "hidden") + ", title \"" + title.getText() + "\", bubble level "
                + (bubbles.getVisibility() == View.VISIBLE ? "at " + mConnection.findViewById(
                        R.id.bubble_level_ok).getTranslationY() + " px" : "hidden"));
    }

    /** The device service is connecting. */
    public void onConnecting() {
        mConnection.show(true);
        report("connecting");
    }

    /** The device's sensors report a shake. */
    public void onShake() {
        mConnection.onShakeDetected();
        report("shaken");
    }

    /** The device's sensors report how far it leans, in degrees. */
    public void onLean(float degrees) {
        mConnection.onDeviceOrientationChanged(degrees);
        report("leaning " + degrees + " degrees");
    }

    /** The device service is connected. */
    public void onConnected() {
        // Calls hide with true, unlike the test's hide(false). Host reports again after 600 ms of
        // frames to show where the overlay ends up.
        mConnection.hide(true);
        report("connected");
    }
}
