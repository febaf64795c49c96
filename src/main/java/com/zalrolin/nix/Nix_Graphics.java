package com.zalrolin.nix;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.opengl.GLES10;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;

import com.zalrolin.nix.view.Nix_ViewUtils;
import com.zalrolin.nix.view.fontdrawable.NixFD_IconicFontDrawable;
import com.zalrolin.nix.view.fontdrawable.fonts.NixFD_CustomIcon;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Should have all the functions which deal with graphic stuff.
 * It might need to reference Nix lib when necessary.
 */

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public class Nix_Graphics {
    // -1 means the GPU has not been asked yet. Only a positive answer is cached, so a 0 result is
    // asked for again on the next call.
    private static int GL_MAX_TEXTURE_SIZE = -1;

    private static final String ICON_COLOR = "FFFFFF";
    private static final int ICON_SIZE_DP = 25;

    /**
     * Getting the bitmap with image oriented according to EXIF data
     *
     * @param file The file that will have the bitmap
     * @return A oriented bitmap
     */
    public static Bitmap bitmapWithExifRotateIfNeeded(File file) {
        return bitmapWithExifRotateIfNeeded(file.getPath());
    }

    /**
     * Getting the bitmap with image oriented according to EXIF data
     *
     * @param path The path to file that will have the bitmap
     * @return A oriented bitmap or null if failed
     */
    public static Bitmap bitmapWithExifRotateIfNeeded(String path) {
        // Any exception, including an unreadable file, yields null. Only the three pure rotations
        // are applied; every other orientation value leaves the decoded bitmap as it is.
        try {
            ExifInterface exif = new ExifInterface(path);
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = bitmapRotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = bitmapRotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = bitmapRotateImage(bitmap, 270);
                    break;

            }
            return bitmap;
        } catch (Exception e) {
            Nlog.ex("Nix_Graphis.bitmapWithExifRotateifNeededEx", e);
        }
        return null;
    }

    /**
     * Rotate a specific bitmap with Degree
     *
     * @param source The bitmap to be rotated
     * @param angle  The rotation angle
     * @return The bitmap rotated
     */
    public static Bitmap bitmapRotateImage(Bitmap source, float angle) {
        // For 90 and 270 degrees the result has width and height swapped, for example 400x300
        // becomes 300x400.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Transforms a bitmap into a byte[] in PNG format
     *
     * @param bitmap  The bitmap
     * @param quality The quality that will have the final image. 0 -> 100
     * @return The byte[] in png format
     */
    public static byte[] bitmapToPNG(Bitmap bitmap, int quality) {
        // PNG is lossless, so quality has no effect on the output here.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Transforms a bitmap into a byte[] in JPEG format
     *
     * @param bitmap  The bitmap
     * @param quality The quality that will have the final image. 0 -> 100
     * @return The byte[] in JPEG format
     */
    public static byte[] bitmapToJPEG(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Convert a drawable into a Bitmap.
     * If is a Bitmap drawable, its called getBitmap().
     * If it is a colordrawable or an asset, a new bitmap will be created.
     *
     * @param drawable The drawable to create the Bitmap.
     * @return The bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, 0, 0);
    }

    /**
     * Convert a drawable into a Bitmap.
     * If is a Bitmap drawable, its called getBitmap().
     * If it is a colordrawable or an asset, a new bitmap will be created.
     * Width and height is only used for the other types.
     *
     * @param drawable The drawable to create the Bitmap.
     * @param widthPx  The width of the bitmap (if it does not have a bitmap).
     * @param HeightPx The height of the bitmap (if it does not have a bitmap).
     * @return The bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int widthPx, int HeightPx) {
        // Bitmap drawables return their own bitmap, and the size arguments are ignored.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A size of 0 means use the intrinsic size. Drawables with no intrinsic size, such as a
        // plain color, report -1 and get a 1 px side.
        if (widthPx == 0) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            widthPx = intrinsicWidth > 0 ? intrinsicWidth : 1;
        }
        if (HeightPx == 0) {
            int intrinsicHeight = drawable.getIntrinsicHeight();
            HeightPx = intrinsicHeight > 0 ? intrinsicHeight : 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(widthPx, HeightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the new bitmap so the drawable fills it completely.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draw text on a bitmap.
     * If zero values are detected, a automatic value will be given.
     *
     * @param bitmap   The bitmap to have text drawed.
     * @param text     The text to be drawed on the bitmap.
     * @param color    The color.
     * @param fontSize The size of the text.
     * @return The drawable with Text.
     */
    public static BitmapDrawable bitmapDrawableWithText(Bitmap bitmap, String text, int color, float fontSize) {
        // A color of 0 (fully transparent) cannot be requested through this overload, because it
        // becomes black. A size of 0 becomes 20dp.
        if (color == 0) color = Color.BLACK;
        if (fontSize == 0) fontSize = convertDpToPx(20);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(fontSize);
        return bitmapDrawableWithText(bitmap, text, paint);
    }

    /**
     * Draw text on a bitmap.
     *
     * @param bitmap The bitmap to have text drawed.
     * @param text   The text to be drawed on the bitmap.
     * @param paint  The paint to draw the text [color,alpha,fontSize].
     * @return The drawable with Text.
     */
    public static BitmapDrawable bitmapDrawableWithText(Bitmap bitmap, String text, Paint paint) {
        // Draws onto the given bitmap itself, so it must be mutable for the Canvas to accept it.
        Resources resources = Nix_Configs.getContext().getResources();
        Canvas canvas = new Canvas(bitmap);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float textWidth = paint.measureText(text);
        // Centers the text. Example: a 200x100 bitmap with text 60 px wide and 20 px tall gives x
        // = 70 and baseline y = 60. The baseline sits half the glyph height below the middle, so
        // the glyphs straddle it.
        float x = (bitmap.getWidth() / 2) - (textWidth / 2f);
        int y = (bitmap.getHeight() / 2) + (bounds.height() / 2);
        canvas.drawText(text, x, y, paint);
        return new BitmapDrawable(resources, bitmap);
    }

    /**
     * Convers from dp to px.
     *
     * @param dp The amount of dp to be converted into px.
     */
    public static int convertDpToPx(int dp) {
        Resources r = Nix_Configs.getContext().getResources();
        // The result is truncated, so 25dp at density 1.5 gives 37 px, not 38.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Convers from sp to px.
     *
     * @param sp The amount of sp to be converted into px.
     */
    public static int convertSpToPx(int sp) {
        Resources r = Nix_Configs.getContext().getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    /**
     * This function apply a percentage to a pixel.
     * For example, if you want to decrease 50% the brightness of a pixel,
     * you simple do color = colorApplyPercent(color,0.5f)
     *
     * @param pixel   The color of the pixel be changed.
     * @param percent The percentage to be applied.
     * @return The new color.
     */
    public static int colorApplyPercent(int pixel, float percent) {
        // Alpha uses a signed shift, so an alpha of 0xFF arrives as -1. colorFromRGB shifts it
        // back into the top byte, so alpha comes out unchanged. Each RGB channel is scaled and
        // clamped: 0x80 at 0.5 gives 0x40, and 0xA0 at 2.0 gives 255.
        int red = (pixel >> 16) & 0xFF;
        int green = (pixel >> 8) & 0xFF;
        int blue = (pixel & 0xFF);
        int alpha = (pixel >> 24);

        red = colorByteApplyPercent(red, percent);
        green = colorByteApplyPercent(green, percent);
        blue = colorByteApplyPercent(blue, percent);

        return colorFromRGB(red, green, blue, alpha);
    }

    /**
     * This function will return the deviceMaxTextureSize
     * At first, it tries for a cache value.
     * If it is not present, it will ask the GPU device.
     *
     * @return The device max texture size or 0 if it is not possible to detect.
     */
    public static int getDeviceMaxTextureSize() {
        // Once a positive size is cached, the GPU is never asked again for the rest of the
        // process.
        if (GL_MAX_TEXTURE_SIZE > -1) return GL_MAX_TEXTURE_SIZE;
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        if (maxSize[0] > 0) {
            GL_MAX_TEXTURE_SIZE = maxSize[0];
        }
        return maxSize[0];
    }

    /**
     * Resize the size of a bitmap to the aspect correct size, it is, it will resize the bitmap to the best size considering the refrence size.
     *
     * @param bitmap The bitmap to be resized.
     * @param width  The width of the reference property. Ex: screen width.
     * @param height The height of the reference property. Ex: screen height.
     * @return The bitmap resized or the same if something goes wrong.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    public static Bitmap resizeBitmapToAspectFit(Bitmap bitmap, int width, int height) {
        // Need this check, if not ill get a div by 0.
        Bitmap resizedBitmap = bitmap;
        // A reference wider in proportion than the bitmap keeps the reference height and derives
        // the width from the bitmap's aspect ratio. Otherwise the width is kept. Example: a 400x300
        // bitmap against 1080x720 gives 960x720, against 720x1080 gives 720x540, and a 4000x1000
        // panorama against 1080x720 gives 1080x270.
        if (height > 0 && width > 0) {
            float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
            int widthLmt = width;
            int heightLmt = height;
            int width2;
            int height2;
            if (widthLmt / (float) heightLmt > aspectRatio) {
                width2 = (int) ((float) heightLmt * aspectRatio);
                height2 = heightLmt;
            } else {
                width2 = widthLmt;
                height2 = (int) ((float) widthLmt / aspectRatio);
            }
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, width2, height2, true);
        }
        return resizedBitmap;
    }

    /**
     * Resize a bitmap keeping the aspect ratio in order to fit the bitmap in the device texture capability.
     *
     * @param bitmap The bitmap to be verified.
     * @return The original bitmap if it fits in GPU max texture otherwise a resized version of it.
     * @see #getDeviceMaxTextureSize()
     */
    public static Bitmap resizeBitmapToMaxTextureSize(Bitmap bitmap) {
        int maxSize = getDeviceMaxTextureSize();
        // 0 means the limit is unknown, so the bitmap is returned untouched.
        if (maxSize == 0) return bitmap;
        if ((bitmap.getWidth() <= maxSize) && (bitmap.getHeight() <= maxSize)) return bitmap;

        Bitmap toReturn;

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        float widthRatio;
        if (w > maxSize) {
            widthRatio = maxSize / w;
        } else {
            widthRatio = 1;
        }
        float heightRatio;
        if (h > maxSize) {
            heightRatio = maxSize / h;
        } else {
            heightRatio = 1;
        }

        // The smaller ratio scales both sides under the limit. Example: 8000x3000 with a limit of
        // 4096 uses 0.512 and gives 4096x1536.
        float bestRatio = Math.min(widthRatio, heightRatio);
        float newWidth = (int) (bestRatio * w);
        float newHeight = (int) (bestRatio * h);

        boolean widthOk = false;
        boolean heightOk = false;

        // Steps each side down by one pixel until float rounding can no longer leave it above the
        // limit.
        do {
            if (newWidth <= maxSize) widthOk = true;
            else newWidth--;

            if (newHeight <= maxSize) heightOk = true;
            else newHeight--;
        } while (!widthOk || !heightOk);


        // Scales without filtering.
        toReturn = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, false);
        return toReturn;
    }

    /**
     * Create a NixFD_IconicFontDrawable with FontAwesome library.
     * More funcionalities of the drawable you can be found in the library itself
     *
     * @return A Font Awesome Icon
     */
    public static NixFD_IconicFontDrawable createFontAwesomeIcon(int iconCodePoint) {
        // Defaults are white and 25dp.
        return createFontAwesomeIcon(iconCodePoint, ICON_COLOR, ICON_SIZE_DP);
    }

    /**
     * Create a NixFD_IconicFontDrawable with FontAwesome library.
     * More funcionalities of the drawable you can be found in the library itself
     *
     * @param colorHex The color in HexString
     * @return A Font Awesome Icon
     */
    public static NixFD_IconicFontDrawable createFontAwesomeIcon(int iconCodePoint, String colorHex) {
        return createFontAwesomeIcon(iconCodePoint, colorHex, ICON_SIZE_DP);
    }

    /**
     * Create a NixFD_IconicFontDrawable with FontAwesome library.
     * More funcionalities of the drawable you can be found in the library itself
     *
     * @param color The color int value
     * @return A Font Awesome Icon
     */
    public static NixFD_IconicFontDrawable createFontAwesomeIcon(int iconCodePoint, int color) {
        return createFontAwesomeIcon(iconCodePoint, color, ICON_SIZE_DP);
    }

    /**
     * Create a NixFD_IconicFontDrawable with FontAwesome library.
     * More funcionalities of the drawable you can be found in the library itself
     *
     * @param colorHex The color in HexString
     * @return A Font Awesome Icon
     */
    public static NixFD_IconicFontDrawable createFontAwesomeIcon(int iconCodePoint, String colorHex, int sizeInDP) {
        int color = Nix_ViewUtils.customParseColor(colorHex).intValue();
        return createFontAwesomeIcon(iconCodePoint, color, sizeInDP);
    }

    /**
     * Create a NixFD_IconicFontDrawable with FontAwesome library.
     * More funcionalities of the drawable you can be found in the library itself
     *
     * @param color The color int value
     * @return A Font Awesome Icon
     */
    public static NixFD_IconicFontDrawable createFontAwesomeIcon(int iconCodePoint, int color, int sizeInDP) {
        // Builds a new drawable on every call, square, with its dp size converted to px.
        NixFD_CustomIcon faIcons = new NixFD_CustomIcon(R.raw.nix_tf_fontawesome);
        faIcons.setIconUtfValue(iconCodePoint);
        NixFD_IconicFontDrawable toReturn = new NixFD_IconicFontDrawable(faIcons);
        int size = Nix_Graphics.convertDpToPx(sizeInDP);
        toReturn.setIntrinsicHeight(size);
        toReturn.setIntrinsicWidth(size);
        toReturn.setIconColor(color);
        return toReturn;
    }

    /**
     * Calls getColor with or without theme depending on api version
     *
     * @param resources App.getResources()
     * @param id        color id
     * @param theme     App theme
     * @return Color
     */
    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        // The theme-aware overload exists only from API 23. Below that, the theme is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(id, theme);
        } else {
            return resources.getColor(id);
        }
    }

    /**
     * Calls getColorStateList with or without theme depending on api version
     *
     * @param resources App.getResources()
     * @param id        color id
     * @param theme     App theme
     * @return Color
     */
    public static ColorStateList getColorStateList(Resources resources, int id, Resources.Theme theme) {
        // The theme-aware overload exists only from API 23. Below that, the theme is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColorStateList(id, theme);
        } else {
            return resources.getColorStateList(id);
        }
    }

    /**
     * Encodes a bitmap in a Base64 string with a specific format
     *
     * @param source  Bitmap to encode
     * @param format  Compression format, you can use JPEG, PNG or WEBP
     * @param quality Compression quality, from 0 to 100. Take this in account as needed
     * @return Base64 string
     */
    public static String encodeToBase64(Bitmap source, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        source.compress(format, quality, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        // DEFAULT output contains line breaks. decodeBase64 decodes with DEFAULT too, so it
        // accepts them.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Decode a Base64 string to a Bitmap
     *
     * @param input The Base64 string
     * @return The Bitmap
     */
    public static Bitmap decodeBase64(String input) {
        // Malformed Base64 throws. Bytes that are not a decodable image give null.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /* #################### PRIVATE METHODS #################### */

    private static int colorByteApplyPercent(int color, float percent) {
        // Clamps to 0..255, so percentages above 1 saturate at 255.
        int therColor = (int) (color * percent);
        if (therColor < 0) therColor = 0;
        if (therColor > 255) therColor = 255;
        return therColor;
    }

    private static int colorFromRGB(int red, int green, int blue, int alpha) {
        // Only the low 8 bits of alpha survive the shift, which restores a sign-extended alpha
        // such as -1 to 0xFF.
        int pixel = (alpha << 24); // a
        pixel |= (red << 16); // r
        pixel |= (green << 8); // g
        pixel |= blue; // b
        return pixel;
    }
}
