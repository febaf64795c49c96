/*
 * Stand-in for the ad SDK's ad view (the ad server is an outside service, not rebuilt): an empty
 * view group.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);
        void adLoadingFailed(Exception e);
    }

    public SASAdView(Context context) {
        super(context);
    }
}
