// Stand-in for the Facebook Audience Network SDK's DisplayAdController (com.facebook.ads.internal; not the vendor SDK):
// Traceback only tests for the type and finds its String field through reflection.
package com.facebook.ads.internal;

public class DisplayAdController {
    // The placement the controller serves; Traceback finds it as a String field.
    private String placementId;
}
