package com.zalrolin.nix.view.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that asks its pages whether they can still scroll before it turns the page, so a
 * zoomed page (Nix_ZoomableRelativeLayout) pans first and pages only at its edge.
 */
public class Nix_TransformableViewPager extends ViewPager {

    public interface ViewPagerCanScrollDelegate {
        /**
         * True when the view can still move its content by dx.
         */
        boolean canScroll(boolean isV, int dx, int x, int y);
    }

    public Nix_TransformableViewPager(Context context) {
        super(context);
    }

    public Nix_TransformableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewPagerCanScrollDelegate) {
            return ((ViewPagerCanScrollDelegate) v).canScroll(checkV, dx, x, y);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
