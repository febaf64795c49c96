/*
 * Draws one NixFD_Icon glyph. draw() gets the icon's font from typefaceForFont, which keeps a
 * process-wide cache keyed by raw resource id and fills it by copying the font into the cache
 * folder. draw() then measures the glyph, scales the text size to fit the padded bounds and
 * centres the glyph. The padding, colour, alpha and filter setters redraw the drawable, but the
 * intrinsic size setters do not.
 */
package com.zalrolin.nix.view.fontdrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Draws the character of a NixFD_Icon, from its raw font, centred and fitted inside the bounds
 * less the padding.
 */
public class NixFD_IconicFontDrawable extends Drawable {

    /**
     * One Typeface per raw font resource, loaded once.
     */
    private static final SparseArray<Typeface> typefaces = new SparseArray<>();

    private NixFD_Icon icon;
    private Paint paint;
    /**
     * Subtracted on each side, so a padding of half the bounds or more leaves no room, and draw()
     * paints nothing.
     */
    private int iconPadding = 0;
    /**
     * -1 is the Drawable value for no intrinsic size, so until a size is set the drawable takes
     * the size of its bounds.
     */
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    public NixFD_IconicFontDrawable(NixFD_Icon icon) {
        this.icon = icon;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Left alignment makes the x passed to drawText the glyph origin, which draw() corrects
        // with textBounds.left.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
        invalidateSelf();
    }

    public void setIntrinsicWidth(int intrinsicWidth) {
        this.intrinsicWidth = intrinsicWidth;
    }

    public void setIntrinsicHeight(int intrinsicHeight) {
        this.intrinsicHeight = intrinsicHeight;
    }

    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width() - 2 * iconPadding;
        int height = bounds.height() - 2 * iconPadding;
        Typeface typeface = typefaceForFont(icon.getFontRawResId());
        // Nothing is drawn when the padding uses up the bounds or the font could not be loaded.
        if (width <= 0 || height <= 0 || typeface == null) return;

        // toChars gives a surrogate pair for code points above 0xFFFF, so the text can be two
        // chars long.
        String text = new String(Character.toChars(icon.getIconUtfValue()));
        paint.setTypeface(typeface);

        // The glyph is measured at the full height, then scaled so it fits both sides.
        Rect textBounds = new Rect();
        paint.setTextSize(height);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // A glyph with empty bounds keeps the full-height size and is only positioned.
        if (textBounds.width() > 0 && textBounds.height() > 0) {
            // Example: the padded area is 40x20 and the glyph measured at size 20 is 10x16. The
            // scale is min(4, 1.25) = 1.25, so the size becomes 25 and the glyph, about 12.5x20,
            // fills the height.
            float scale = Math.min((float) width / textBounds.width(), (float) height / textBounds.height());
            paint.setTextSize(height * scale);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        }

        // textBounds is relative to the drawing origin, so subtracting left and top turns the
        // centred box corner into the origin; top is usually negative, which moves the baseline
        // down.
        float x = bounds.left + iconPadding + (width - textBounds.width()) / 2f - textBounds.left;
        float y = bounds.top + iconPadding + (height - textBounds.height()) / 2f - textBounds.top;
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * A raw resource cannot be opened as a Typeface directly on older systems, so it is copied
     * once to the cache folder (named after the resource) and loaded from there.
     */
    private static synchronized Typeface typefaceForFont(int fontRawResId) {
        // Synchronized so two drawables with the same font never copy the file at the same time. A
        // failed load is not cached, so the next draw tries again.
        Typeface typeface = typefaces.get(fontRawResId);
        if (typeface != null) return typeface;

        Context context = Nix_Configs.getContext();
        File file = null;
        try {
            // The name comes from the resource entry name, so a copy made in an earlier run is
            // reused without opening the resource again.
            file = new File(context.getCacheDir(), "nixfd_" + context.getResources().getResourceEntryName(fontRawResId) + ".ttf");
            if (!file.exists()) {
                InputStream in = context.getResources().openRawResource(fontRawResId);
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }
            typeface = Typeface.createFromFile(file);
            typefaces.put(fontRawResId, typeface);
        } catch (Exception e) {
            Nlog.ex("NixFD_IconicFontDrawable font " + fontRawResId, e);
            // A partial copy would be read again on the next try.
            if (file != null) file.delete();
        }
        return typeface;
    }
}
