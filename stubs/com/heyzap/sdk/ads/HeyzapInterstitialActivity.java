// Stand-in for the Heyzap SDK's HeyzapInterstitialActivity (com.heyzap.sdk.ads; not the vendor SDK):
// an AbstractActivity; Traceback uses only its class name.
package com.heyzap.sdk.ads;

import com.heyzap.house.abstr.AbstractActivity;

public class HeyzapInterstitialActivity extends AbstractActivity {
}
