/*
 * Handles responses to the remote-settings request. A message is logged, then stored with the
 * current time in the reporter's settings, then handed to RemoteSettings on the main thread. A
 * failure is logged with its status, and a NetworkConnectedEvent is registered so that
 * RemoteSettings is told when the network returns.
 */
package com.dralatec.traceback.internal;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class SettingsRequestListener implements NetworkListener {
    /**
     * Package-private so that NetworkConnectedEvent can reach it.
     */
    final RemoteSettings remoteSettings;

    SettingsRequestListener(RemoteSettings remoteSettings) {
        this.remoteSettings = remoteSettings;
    }

    /**  @cond */

    private static char cipherKey0 = 6352;

    private static char cipherKey2 = 24120;

    private static char cipherKey3 = 57262;

    private static char cipherKey1 = 64020;

    /**
     * Decodes in pairs through CharPairDecoder with the four keys, so the input length must be
     * even; a length char larger than what follows makes the String constructor throw.
     */
    private static String decodeKey(String enc) {
        final char[] in = enc.toCharArray();
        final char[] result = new char[in.length];

        final char[] pair = new char[2];
        for (int i = 0; i < in.length; i += 2) {
            pair[0] = in[i];
            pair[1] = in[i + 1];
            CharPairDecoder.decipher(pair, cipherKey0, cipherKey1, cipherKey2, cipherKey3);
            result[i] = pair[0];
            result[i + 1] = pair[1];
        }

        // the first decoded char holds the length of the string that follows
        return new String(result, 1, result[0]);
    }

    /**  @endcond */

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onMessage(final JSONObject message) {
        LogUtils.LogDebug(
            decodeKey("").intern(),
            decodeKey("").intern() + message.toString()
        );

        final EventReporter reporter = EventReporter.getInstance();
        reporter.getSettings().putValue(
            decodeKey("").intern(),
            message.toString()
        );
        reporter.getSettings().putValue(
            decodeKey("").intern(),
            Long.toString(JsonUtils.currentTime())
        );

        // Setting pendingMessage and calling processPending run on the main thread, and the lock
        // on remoteSettings makes the two one step for any code synchronized on that object.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (remoteSettings) {
                    remoteSettings.pendingMessage = message;
                    remoteSettings.processPending();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onRequestFailed(final HttpResponse response) {
        // Logs -1 as the code when no response came at all.
        LogUtils.LogError(
            decodeKey("").intern(),
            decodeKey("").intern() + (
                response == null ?
                    -1 :
                    response.getStatus().getCode()
            )
        );

        // Each failure registers a new one-shot event that removes itself once it fires.
        JsonUtils.registerLocalEvent(
            EventReporter.getInstance().getContext(),
            LocalEventConsts.EVENT_NETWORK_CONNECTED,
            new NetworkConnectedEvent(this)
        );
    }
}
