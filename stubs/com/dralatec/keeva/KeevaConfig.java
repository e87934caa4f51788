// Stand-in for the maker's Keeva store settings (com.dralatec.keeva; the real library is not available here):
// only the flag Traceback's KeevaStorage sets.
package com.dralatec.keeva;

public final class KeevaConfig {
    public static boolean logDebug = false;

    private KeevaConfig() {
    }
}
