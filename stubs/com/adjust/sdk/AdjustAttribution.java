// Stand-in for the Adjust SDK's AdjustAttribution (com.adjust.sdk; not the vendor SDK): Traceback reports its public String fields.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
}
