package local.arproject.examples;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.atap.tangoapi.VioStatus;
import com.google.atap.tangoclient.TangoClient;

import java.util.Arrays;

/** Device-service client (002): binds, steps a few times, reads statuses and frames, shuts down. */
public class ClientExampleActivity extends Activity {
    private TangoClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new TangoClient(this, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < 3; i++) {
            int result = mClient.applicationDoStep();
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
        mClient.shutdown();
        System.out.println("client shut down");
        super.onDestroy();
    }
}
