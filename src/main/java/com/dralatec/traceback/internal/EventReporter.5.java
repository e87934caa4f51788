package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;
import com.dralatec.traceback.DralatecTraceback;

public class EventReporter extends DralatecTraceback {

    private static long decryptKey;
    private static char[] decryptTable;

    ActivityEvent activityEvent;

    private static void initStatics() {
        decryptKey = 6143996979664462529L;
        decryptTable = new char[]{};
    }

    // Background thread that runs its own looper and exposes a handler bound to it.
    static final class LooperThread extends Thread {

        private Handler handler;

        @Override
        public final void run() {
            Looper.prepare();
            handler = new Handler();

            Looper.loop();
        }

        public final Handler getHandler() {
            return handler;
        }
    }
}
