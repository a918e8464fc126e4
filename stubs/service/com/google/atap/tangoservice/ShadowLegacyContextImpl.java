package com.google.atap.tangoservice;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host stand-in: checks service intents as the platform does. An app that targets KitKat may
 * still bind a service through an implicit intent, as TangoClient does; Robolectric's own check
 * refuses every implicit intent.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowLegacyContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                    >= Build.VERSION_CODES.LOLLIPOP) {
                throw new IllegalArgumentException("Service Intent must be explicit: " + service);
            }
            // The platform's ContextImpl adds the three calling frames to this warning; this stub
            // logs only the intent.
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
