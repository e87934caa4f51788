// Stand-in for the MRAID kit's MRAIDViewListener (org.nexage.sourcekit.mraid; not the vendor kit): the methods
// Traceback's wrapper overrides.
package org.nexage.sourcekit.mraid;

public interface MRAIDViewListener {
    void mraidViewLoaded(MRAIDView mraidView);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);
}
