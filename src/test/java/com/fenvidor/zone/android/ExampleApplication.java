package com.fenvidor.zone.android;

import android.app.Application;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LogUtils;
import java.util.Arrays;

/** The host app's part: start the SDK when the app starts, then use its API. */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initialize so that initialize's own debug logs appear.
        LogUtils.logDebug = true;
        DralatecTraceback traceback = DralatecTraceback.getInstance();
        traceback.initialize(this, "example-app-key", "example-user");
        // This must come after initialize; before it, addTags is refused.
        traceback.addTags(Arrays.asList("example"));
        // Reports a 0.99 purchase priced in USD.
        traceback.onInAppPurchaseCompleted("example.product", 0.99, "USD");
    }
}
