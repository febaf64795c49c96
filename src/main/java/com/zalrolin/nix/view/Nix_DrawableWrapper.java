/*
 * A Drawable that draws another drawable inset by a uniform padding inside its own bounds. The
 * inset rectangle is recomputed from the current bounds on every draw, while the reported
 * intrinsic size comes only from the setters and is 0 until they are called.
 */
package com.zalrolin.nix.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.zalrolin.nix.Nix_Configs;

public class Nix_DrawableWrapper extends Drawable {
    private Drawable mDrawable;
    private int mPadding;
    private Rect mPaddingBounds;
    private int mIntrinsicHeight;
    private int mIntrinsicWidth;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The inner drawable's own bounds are overwritten on each draw.
     */
    public Nix_DrawableWrapper(Drawable drawable) {
        mDrawable = drawable;
        mPaddingBounds = new Rect();
    }

    public Nix_DrawableWrapper(@DrawableRes int id) {
        this(id, null);
    }

    public Nix_DrawableWrapper(@DrawableRes int id, @Nullable Resources.Theme theme) {
        // Loads the resource through the resources of Nix_Configs.getContext(), using the optional
        // theme to resolve theme attributes.
        mDrawable = ResourcesCompat.getDrawable(Nix_Configs.getContext().getResources(), id, theme);
        mPaddingBounds = new Rect();
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        updatePaddingBounds(bounds);
        // The inner drawable always gets the padded rectangle, so any bounds it had before are
        // replaced.
        mDrawable.setBounds(mPaddingBounds);
        mDrawable.draw(canvas);
    }

    @Override
    public int getOpacity() {
        // Reports opaque whatever the inner drawable contains.
        return PixelFormat.OPAQUE;
    }

    public void setIntrinsicWidth(int width) {
        mIntrinsicWidth = width;
    }

    public void setIntrinsicHeight(int height) {
        mIntrinsicHeight = height;
    }

    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    private void updatePaddingBounds(Rect bounds) {
        // Padding applies only when it is non-negative and fits twice in both dimensions: padding
        // 10 on bounds 0,0,100,100 gives 10,10,90,90, while padding 60 fails the check and the
        // previous rectangle, empty at first, is kept.
        if (mPadding >= 0 && mPadding * 2 <= bounds.width() && mPadding * 2 <= bounds.height()) {
            mPaddingBounds.set(
                    bounds.left + mPadding, bounds.top + mPadding,
                    bounds.right - mPadding, bounds.bottom - mPadding);
        }
    }

    public void setPadding(int padding) {
        mPadding = padding;
        // Requests a redraw so the new inset is used on the next draw.
        invalidateSelf();
    }

}
