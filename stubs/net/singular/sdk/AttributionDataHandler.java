// Stand-in for the Singular SDK's AttributionDataHandler (net.singular.sdk; not the vendor SDK): the callback Traceback implements.
package net.singular.sdk;

import org.json.JSONObject;

public interface AttributionDataHandler {
    void handle(JSONObject attributionData);
}
