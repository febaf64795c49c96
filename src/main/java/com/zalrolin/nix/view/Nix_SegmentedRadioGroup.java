/*
 * A RadioGroup that gives its inflated children segment backgrounds by position. The first child
 * gets the left drawable, the last gets the right, those between get the middle, and a lone child
 * gets a standalone button background. Subclasses can swap the drawables by overriding the four
 * getters.
 */
package com.zalrolin.nix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.zalrolin.nix.R;

public class Nix_SegmentedRadioGroup extends RadioGroup {

    public Nix_SegmentedRadioGroup(Context context) {
        super(context);
    }

    public Nix_SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once, after the layout's children are added. Buttons added later in code keep
        // whatever background they had.
        changeButtonsImages();
    }

    private void changeButtonsImages() {

        int count = super.getChildCount();

        // Two children get only left and right, since the middle loop runs from 1 to count - 2.
        // Five children get three middles. Zero children are left alone.
        if (count > 1) {

            // first button
            super.getChildAt(0).setBackgroundResource(getLeftBackgroundResId());

            // middle button(s)
            for (int i = 1; i < count - 1; i++) {
                super.getChildAt(i).setBackgroundResource(getMiddleBackgroundResId());
            }

            // last button
            super.getChildAt(count - 1).setBackgroundResource(getRightBackgroundResId());
        } else if (count == 1) {
            // the only button
            super.getChildAt(0)
                    .setBackgroundResource(getDefaultButtonBackgroundResId());
        }
    }

    protected int getLeftBackgroundResId() {
        return R.drawable.segment_radio_left;
    }

    protected int getMiddleBackgroundResId() {
        return R.drawable.segment_radio_middle;
    }

    protected int getRightBackgroundResId() {
        return R.drawable.segment_radio_right;
    }

    protected int getDefaultButtonBackgroundResId() {
        return R.drawable.segment_button;
    }
}
