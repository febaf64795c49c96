package com.zalrolin.nix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_Utils;
import com.google.android.material.textfield.TextInputLayout;

public class Nix_ViewUtils {

    /**
     * hide the keyboard if is shown
     *
     * @param view
     */
    public static void hideKeyboardInView(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) Nix_Configs.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Retrieve a view tag as int
     *
     * @param view
     */
    public static int getViewTag(View view) {
        // A String tag must be a decimal integer or parseInt throws. Any other tag is unboxed, so
        // a null or non-Integer tag throws.
        Object tag = view.getTag();
        if (tag instanceof String) {
            //the tag was set on the xml interface
            return Integer.parseInt((String) tag);
        } else {
            //the tag was set on the java code
            return (int) tag;
        }
    }

    /**
     * Load a bitmap from a view
     *
     * @param view
     */
    public static Bitmap loadBitmapFromView(View view) {
        // Throws if the view's width or height is 0.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Lays the view out in place with its current size before drawing it into the bitmap.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(c);
        return b;
    }

    /**
     * Set background drawable of a view (based on Jelly Bean to handle it)
     * Notice you can use:
     * GradientDrawable shape = new GradientDrawable();
     * shape.setShape(GradientDrawable.RECTANGLE);
     * shape.setColor(Color.RED);
     * shape.setCornerRadius(1);
     * shape.setStroke(2, Color.BLACK);
     *
     * @param view
     * @param shape
     */
    public static void setViewBackground(View view, Drawable shape) {
        // setBackground exists from API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shape);
        } else {
            view.setBackgroundDrawable(shape);
        }
    }

    /**
     * Force the hexColor to be valid
     *
     * @param hexColor
     */
    public static String prepareColor(String hexColor) {
        // Only checks for '#' anywhere, so "FF8800" becomes "#FF8800" and a string already holding
        // '#' passes unchanged.
        if (!hexColor.contains("#")) {
            hexColor = "#" + hexColor;
        }
        return hexColor;
    }


    /**
     * Try to parse a color from string, otherwise, a Black color is assumed
     *
     * @param hexColor
     */
    public static Integer customParseColor(String hexColor) {
        // Empty input and anything Color.parseColor rejects both give Color.BLACK.
        if (!Nix_Utils.stringIsEmpty(hexColor)) {
            try {
                hexColor = prepareColor(hexColor);
                return Color.parseColor(hexColor);
            } catch (Exception e) {
            }
        }
        return Color.BLACK;
    }

    public static void focusOnScrollIfUnfocusable(View view) {
        if (view == null)
            return;
        // A focusable EditText that lacks focus gets focus instead of being scrolled to.
        if (view.isFocusable() && view instanceof EditText && !view.isFocused()) {
            view.requestFocus();
            return;
        }
        // scroll the enclosing ScrollView to the view's offset inside it
        int scrollDelta = view.getTop() - 10;
        while (!(view instanceof ScrollView)) {
            // With no ScrollView among the ancestors, nothing is scrolled.
            if (!(view.getParent() instanceof View)) {
                return;
            }
            view = (View) view.getParent();
            if (view == null)
                return;
            scrollDelta += view.getTop();
        }
        // The ScrollView's own offset in its parent is not part of the scroll target.
        ((ScrollView) view).smoothScrollTo(0, scrollDelta - view.getTop());
    }

    /**
     * Returns the view itself if it is a TextInputLayout, otherwise the nearest TextInputLayout
     * ancestor, or null if there is none.
     */
    public static TextInputLayout getTextLayoutFromEditText(View textView) {
        if (textView == null)
            return null;
        while (!(textView instanceof TextInputLayout)) {
            if (!(textView.getParent() instanceof View)) {
                return null;
            }
            textView = (View) textView.getParent();
            if (textView == null)
                return null;
        }
        return (TextInputLayout) textView;
    }
}
