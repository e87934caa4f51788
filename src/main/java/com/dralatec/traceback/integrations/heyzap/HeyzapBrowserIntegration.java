/*
 * Reposts the integration's ad displayed, clicked and closed events as browser events, and
 * registers the MRAID browser activity with the activity listener. The constructor calls
 * setupListeners first, then registers three LocalEvent handlers. Each handler key joins an event
 * constant with two strings from decodeString. Each handler adds the base class's integration
 * fields to the incoming params and posts them under the matching browser event. decodeString
 * builds every string from the static byte table and the three static keys.
 */
package com.dralatec.traceback.integrations.heyzap;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;
import org.nexage.sourcekit.mraid.MRAIDBrowser;

final class HeyzapBrowserIntegration extends HeyzapIntegrationBase {
    /**
     * Static table and offsets shared by every decodeString call; each call adds the keys back to
     * its own arguments.
     */
    private static byte[] encodedBytes;
    private static int byteKey;
    private static int charKey;
    private static int intKey;

    static {
        encodedBytes = new byte[0];

        byteKey = 106;
        charKey = 1165300511;
        intKey = -891422035;
    }

    /**
     * The listener is stored by the superclass before setupListeners runs, and the event handlers
     * read it through addEventParams.
     */
    HeyzapBrowserIntegration(HeyzapListener integration) {
        super(integration);

        // Set up the activity listener for the MRAID browser.
        setupListeners();


        // Register listeners for browser events
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED +
                                   decodeString((short) 0, -1165300453, 891422035, (byte) 63, -107).intern() +
                                   decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern(),

                new LocalEvent() {
                    @Override
                    public void onEvent(final JSONObject eventParams, Object... args) {
                        // addEventParams fills in the same eventParams object it is given, so this
                        // handler posts that object rather than a copy.
                        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED,
                                addEventParams(eventParams, null, null, null, null));
                    }
                });
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED +
                                   decodeString((short) 0, -1165300453, 891422035, (byte) 63, -107).intern() +
                                   decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern(),

                new LocalEvent() {
                    @Override
                    public void onEvent(final JSONObject eventParams, Object... args) {
                        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLICKED,
                                addEventParams(eventParams, null, null, null, null));
                    }
                });
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED +
                                   decodeString((short) 0, -1165300453, 891422035, (byte) 63, -107).intern() +
                                   decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern(),

                new LocalEvent() {
                    @Override
                    public void onEvent(final JSONObject eventParams, Object... args) {
                        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED,
                                addEventParams(eventParams, null, null, null, null));
                    }
                });
    }

    /**
     * The baseID passed here is the same decoded string that ends each event key registered in the
     * constructor.
     */
    @Override
    final void setupListeners() {
        // Register the MRAID browser activity with the activity listener.
        IntegrationUtils.setupActivityListener(
                buildBrowserParams(MRAIDBrowser.class.getName(),
                                   decodeString((short) 0, -1165300439, 891422036, (byte) 64, -107).intern()));
    }

    private static String decodeString(short xorKey, int addCharCode, int startIndex, byte xorByteKey,
            int len) {
        int index;

        StringBuilder sb = new StringBuilder();
        // Every call here passes -107, and -107 + 106 gives -1, which selects the length stored in
        // the table.
        len += byteKey;
        if (len == -1) {
            index = 1;
        } else {
            index = 0;
        }
        // A length of -1 means the real length is read from the encoded bytes.
        if (index != 0) {
            // startIndex + intKey gives the length's slot: 891422035 - 891422035 = 0 for the first
            // call, and 891422036 - 891422035 = 1 for the second.
            len = (byte) (encodedBytes[startIndex + intKey] + byteKey);
        }
        if (len > 0) {
            // The first char is taken from the arguments alone; only the later chars read table
            // bytes.
            char c = (char) (addCharCode + charKey);
            sb.append(c);
            // Each further char is the previous one plus the next decoded byte, read backwards.
            for (int i = 0 + 1, j = (index != 0 ? 1 : 0) + ((((startIndex + len) - 2) + intKey) + 0);
                    i < len;
                    i++, j--) {
                if (encodedBytes != null) {
                    // Each byte is offset, XORed and added to the previous char, so each char
                    // depends on all the chars before it.
                    c = (char) ((((byte) (encodedBytes[j] + xorKey)) ^ xorByteKey) + c);
                } else {
                    c = (char) ((((short) (encodedBytes[j] + xorKey)) ^ xorByteKey) + c);
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
