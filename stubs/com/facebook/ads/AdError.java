// Stand-in for the Facebook Audience Network SDK's AdError (com.facebook.ads; not the vendor SDK): only passed on by Traceback.
package com.facebook.ads;

public class AdError {
}
