/*
 * An ImageButton that accepts a touch only if it starts on a nonzero pixel of the view's own
 * rendering. A snapshot the same size as the view is taken on every size change, and on the first
 * touch if it is missing. A down event on a zero pixel is refused, and the rest of that gesture is
 * then ignored.
 */
package com.zalrolin.nix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class Nix_ShapedImageButton extends ImageButton {
    private Bitmap bitmap;
    /**
     * True between an accepted down event and the next up event. It decides whether moves and
     * other events are forwarded.
     */
    private boolean handleOK = false;

    public Nix_ShapedImageButton(Context context) {
        super(context);
    }

    public Nix_ShapedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Nix_ShapedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void createBitmap() {
        try {
            bitmap = Nix_ViewUtils.loadBitmapFromView(Nix_ShapedImageButton.this);
        } catch (Exception ex) {
            bitmap = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the snapshot cannot be made, for example before the view has a size, every touch is
        // refused.
        if (bitmap == null)
            createBitmap();

        if (bitmap == null)
            return false;

        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        boolean xTouch = x >= 0;
        boolean yTouch = y >= 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // only accept touches that start on a non-transparent pixel
                boolean xIn = x < bitmap.getWidth();
                boolean yIn = y < bitmap.getHeight();
                int pixel = 0;
                if (xTouch & xIn & yTouch & yIn) {
                    pixel = bitmap.getPixel((int) x, (int) y);
                    // A pixel value of 0 is fully transparent black. Any other ARGB value counts
                    // as a hit, even one with zero alpha but colour bits set.
                    if (pixel != 0) {
                        handleOK = true;
                        return super.onTouchEvent(event);
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (handleOK) {
                    handleOK = false;
                    return super.onTouchEvent(event);
                }
                break;
            default:
                if (handleOK)
                    return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createBitmap();
    }
}
