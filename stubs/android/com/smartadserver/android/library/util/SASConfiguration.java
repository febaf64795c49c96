/*
 * Stand-in for the ad SDK's configuration (the ad server is an outside service, not rebuilt):
 * keeps the site id and base URL the app configures; nothing is fetched.
 */
package com.smartadserver.android.library.util;

import android.content.Context;

public class SASConfiguration {

    private static final SASConfiguration sharedInstance = new SASConfiguration();

    private int siteId;
    private String baseUrl;

    public static SASConfiguration getSharedInstance() {
        return sharedInstance;
    }

    public void configure(Context context, int siteId, String baseUrl) {
        this.siteId = siteId;
        this.baseUrl = baseUrl;
    }
}
