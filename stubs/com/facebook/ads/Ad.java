// Stand-in for the Facebook Audience Network SDK's Ad (com.facebook.ads; not the vendor SDK, which is not available here):
// the type Traceback's listeners receive.
package com.facebook.ads;

public interface Ad {
}
