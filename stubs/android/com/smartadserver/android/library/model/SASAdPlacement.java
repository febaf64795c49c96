/*
 * Stand-in for the ad SDK's placement (the ad server is an outside service, not rebuilt): the
 * site, page and format an ad slot asks for.
 */
package com.smartadserver.android.library.model;

public class SASAdPlacement {

    private final int siteId;
    private final String pageId;
    private final int formatId;
    private final String keywordTargeting;
    private final boolean master;

    public SASAdPlacement(int siteId, String pageId, int formatId, String keywordTargeting, boolean master) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
        this.keywordTargeting = keywordTargeting;
        this.master = master;
    }

    @Override
    public String toString() {
        return siteId + "/" + pageId + "/" + formatId;
    }
}
