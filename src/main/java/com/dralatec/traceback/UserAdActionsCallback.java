package com.dralatec.traceback;

import java.util.List;

/**
 * Receives the user's ad actions asked for by {@link DralatecTraceback#getUserAdActions}.
 */
public interface UserAdActionsCallback {
    /**
     * Gets the actions on success. onAdActionsFailed gets a message instead.
     */
    void onAdActionsReceived(List<?> actions);

    void onAdActionsFailed(String message);
}
