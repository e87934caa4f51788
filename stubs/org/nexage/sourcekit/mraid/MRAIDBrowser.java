// Stand-in for the MRAID kit's MRAIDBrowser (org.nexage.sourcekit.mraid; not the vendor kit): an Activity;
// Traceback uses only its class name.
package org.nexage.sourcekit.mraid;

import android.app.Activity;

public class MRAIDBrowser extends Activity {
}
