package com.zalrolin.nix.view.viewpager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Depth transition: the page leaving to the left slides away, the page coming from the right
 * fades in and grows from 75% behind it.
 */
public class Nix_DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            // Off-screen to the left.
            page.setAlpha(0f);
        } else if (position <= 0) {
            // Default slide.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 1) {
            // Fades out and counters the slide, so it stays in place while it shrinks.
            page.setAlpha(1 - position);
            page.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // Off-screen to the right.
            page.setAlpha(0f);
        }
    }
}
