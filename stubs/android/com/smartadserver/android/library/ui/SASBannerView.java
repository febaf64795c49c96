/*
 * Stand-in for the ad SDK's banner (the ad server is an outside service, not rebuilt): there is
 * no ad server here, so every load ends in onBannerAdFailedToLoad, posted like a real load, and
 * the slot stays empty.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;

public class SASBannerView extends SASAdView {

    public interface BannerListener {
        void onBannerAdLoaded(SASBannerView bannerView, SASAdElement adElement);
        void onBannerAdFailedToLoad(SASBannerView bannerView, Exception e);
        void onBannerAdClicked(SASBannerView bannerView);
        void onBannerAdExpanded(SASBannerView bannerView);
        void onBannerAdCollapsed(SASBannerView bannerView);
        void onBannerAdResized(SASBannerView bannerView);
        void onBannerAdClosed(SASBannerView bannerView);
        void onBannerAdVideoEvent(SASBannerView bannerView, int event);
    }

    private BannerListener bannerListener;
    private int refreshInterval;

    public SASBannerView(Context context) {
        super(context);
    }

    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
    }

    public void setBannerListener(BannerListener listener) {
        bannerListener = listener;
    }

    public void loadAd(final SASAdPlacement placement) {
        post(new Runnable() {
            @Override
            public void run() {
                if (bannerListener != null)
                    bannerListener.onBannerAdFailedToLoad(SASBannerView.this, new Exception("No ad server for " + placement));
            }
        });
    }
}
