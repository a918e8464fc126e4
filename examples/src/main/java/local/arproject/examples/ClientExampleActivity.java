/*
 * Uses TangoClient, created on create, to poll the device service from the main thread after each
 * resume. While a step returns FAIL it retries every 100 ms. After the first success it takes
 * three steps in all, printing the pose estimator's latest status after each, then prints the size
 * of one video frame. onDestroy cancels any queued retry before shutting the client down.
 */
package local.arproject.examples;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoclient.TangoClient;

import java.util.Arrays;

/** Device-service client (002): binds, steps a few times, reads statuses and frames, shuts down. */
public class ClientExampleActivity extends Activity {
    /**
     * Tied to the main looper, so retries run on the UI thread and removeCallbacksAndMessages in
     * onDestroy can cancel them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TangoClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new TangoClient(this, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts rather than calls directly, so the first attempt runs after onResume returns.
        mHandler.post(this::useService);
    }

    private void useService() {
        int result = mClient.applicationDoStep();
        if (result == TangoClient.FAIL) {
            // The service connects after the activity resumes: try again shortly.
            mHandler.postDelayed(this::useService, 100);
            return;
        }
        // Step 0 reuses the result of the successful call above, so the loop makes only two more
        // applicationDoStep calls and prints three statuses.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                result = mClient.applicationDoStep();
            }
            // A null status is printed as none rather than dereferenced.
            VioStatus status = mClient.getLatestStatus(TangoClient.POSE_ESTIMATOR);
            System.out.println("step " + i + ": result " + result + ", status "
                    + (status == null ? "none" : status.statusCode + " at " + status.timestamp
                    + " s, translation " + Arrays.toString(status.translation)
                    + ", rotation " + Arrays.toString(status.rotation)));
        }
        Bitmap frame = mClient.getVideoFrameBitmap();
        System.out.println("video frame: " + frame.getWidth() + " x " + frame.getHeight());
    }

    @Override
    protected void onDestroy() {
        // Cancels pending retries first, so useService never runs against a client that has
        // already been shut down.
        mHandler.removeCallbacksAndMessages(null);
        mClient.shutdown();
        System.out.println("client shut down");
        super.onDestroy();
    }
}
