/*
 * Keeps one shared JavaScript string and four Heyzap integration objects, each built with a
 * reference back to this listener. initialize stores a first script, then asks
 * IntegrationUtils.getWebViewJs for another; when a value arrives, it replaces the stored script
 * and every integration is told to set up its listeners. Reads and writes of the script go through
 * synchronized accessors, and null or empty values never replace it. Name and version strings come
 * from decodeString, while the SDK version is read from HeyzapAds.
 */
package com.dralatec.traceback.integrations.heyzap;

import android.content.Context;
import android.text.TextUtils;

import com.heyzap.sdk.ads.HeyzapAds;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.TracebackListener;

import java.util.ArrayList;
import java.util.List;

class HeyzapListener implements TracebackListener {

    /**
     * Latest non-empty script; accessed only through the synchronized setter and getter below.
     */
    private String pendingJs;

    List<HeyzapIntegrationBase> listeners;

    @Override
    public void initialize(Context context) {
        setPendingJs(decodeString("").intern());

        setPendingJs(IntegrationUtils.getWebViewJs(decodeString("").intern(), decodeString("").intern(), new OnValueReceivedListener() {
            @Override
            public void onValueReceived(String key, String value) {
                // Stores the delivered script first, so integrations that set up their listeners
                // afterwards can read it through getPendingJs.
                setPendingJs(value);

                for (HeyzapIntegrationBase callback : listeners) {
                    callback.setupListeners();
                }
            }
        }));

        // The order of these additions is the order in which setupListeners runs in the callback
        // above.
        listeners = new ArrayList<HeyzapIntegrationBase>();
        listeners.add(new HeyzapAdListener(this));
        listeners.add(new VastAdIntegration(this));
        listeners.add(new HeyzapBrowserIntegration(this));
        listeners.add(new HeyzapAdTracker(this));
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String getListenerName() {
        return decodeString("").intern();
    }

    @Override
    public String getListenerVersion() {
        return decodeString("").intern();
    }

    @Override
    public String getSdkVersion() {
        return HeyzapAds.getVersion();
    }

    @Override
    public String getMinAgentVersion() {
        return decodeString("").intern();
    }

    @Override
    public String getMinSdkVersion() {
        return decodeString("").intern();
    }

    @Override
    public String getMaxSdkVersion() {
        return decodeString("").intern();
    }

    /**
     * A null or empty value is ignored, so an earlier non-empty script survives it.
     */
    synchronized final void setPendingJs(String value) {
        if (!TextUtils.isEmpty(value)) {
            pendingJs = value;
        }
    }

    synchronized final String getPendingJs() {
        return pendingJs;
    }

    /** Decodes an obfuscated string literal. */
    private static String decodeString( String strEnc )
    {
        char[] strEncDec = null != strEnc ? strEnc.toCharArray() : null;
        strEncDec = BitMaskShuffler.shuffleChars( sHash, strEncDec );
        // The first four characters act as a key. From index 4 on, each character is XORed with
        // key character i % 4 and with (i - 4) * sHash cut to 16 bits; for example, index 6 uses
        // key character 2 and 2 * sHash.
        for( int i = 4; i < strEncDec.length; ++i ) {
            strEncDec[ i ] ^= strEncDec[ i % 4 ];
            strEncDec[ i ] = (char) ( (long) strEncDec[ i ] ^ (long) ( i - 4 ) * sHash );
        }
        return new String( strEncDec, 4, strEncDec.length - 4 );
    }
    /**
     * Used both as the shuffle key and as the per-position XOR multiplier.
     */
    private static long sHash = -7380117775023292217L;

}
