/*
 * Holds process-wide ad settings in one lazily created instance that TGADSDK.initialize fills with
 * appId, bestSite, tgid and userAgent.
 */
package com.pelnotra.tgsdklib;

public class TGADConfig {

    public String userAgent;

    public String id;

    String tgid;

    public String appId = "";

    public boolean json = true;

    public String bestSite = "";
    /**
     * Volatile so the double-checked lock in sharedInstance hands out a fully built object.
     */
    private static volatile TGADConfig instance = null;

    public TGADConfig() {
        id = "";
        tgid = "0";
        userAgent = "";
    }

    public static TGADConfig sharedInstance() {
        if (instance == null) {
            synchronized (TGADConfig.class) {
                if (instance == null) {

                    instance = new TGADConfig();
                }
            }
        }
        return instance;
    }
}
