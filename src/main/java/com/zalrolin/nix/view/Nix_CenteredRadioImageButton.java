/*
 * A radio button that hides its standard indicator and draws the android:button drawable centered
 * in the view instead. The drawable is scaled down when it is larger than the view, and is never
 * enlarged.
 */
package com.zalrolin.nix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zalrolin.nix.R;

public class Nix_CenteredRadioImageButton extends RadioButton {

    Drawable image;

    public Nix_CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The android:button drawable is read before the indicator is replaced by a transparent
        // color, so the radio circle disappears but the image is kept for onDraw; the TypedArray
        // is recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        image = a.getDrawable(R.styleable.CompoundButton_android_button);
        setButtonDrawable(android.R.color.transparent);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn after super.onDraw so it sits on top of the background and text.
        super.onDraw(canvas);

        if (image != null) {
            // Set the state of the drawable to the drawable states of this view
            image.setState(this.getDrawableState());

            int h = image.getIntrinsicHeight();
            int w = image.getIntrinsicWidth();

            // Shrink the image to fit this view if needed and center it
            int width = getWidth();
            int height = getHeight();
            // Scale keeps the aspect ratio: a 100x50 image in an 80x80 view gets min(0.8, 1.6) =
            // 0.8, so it is drawn 80x40 with left 0, top 20, right 80, bottom 60.
            final float scale = (w > width || h > height)? Math.min((float) width / w, (float) height / h) : 1.0f;
            final float newSize = scale * w;
            final int left = (int) ((width - newSize) * 0.5f + 0.5f);
            final int top = (int) ((height - h * scale) * 0.5f + 0.5f);
            final int right = (int) (left + newSize);
            final int bottom = (int) (top + h * scale);

            image.setBounds(left, top, right, bottom);
            image.draw(canvas);
        }
    }
}
