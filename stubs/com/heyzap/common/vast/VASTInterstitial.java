// Stand-in for the Heyzap SDK's VASTInterstitial (com.heyzap.common.vast; not the vendor SDK): only the player
// listener interface Traceback implements and the error type it passes on.
package com.heyzap.common.vast;

public class VASTInterstitial {

    public interface VASTPlayerListener {
        void vastReady();

        void vastError(VASTError error);

        void vastClick();

        void vastComplete();

        void vastIncomplete();

        void vastDismiss();

        void vastStart();
    }

    public static class VASTError {
    }
}
