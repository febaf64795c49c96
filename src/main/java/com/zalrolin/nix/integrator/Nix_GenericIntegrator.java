/*
 * Builds Android Intents that hand work to other apps (dialer, contacts, messaging, maps, email,
 * app store, package installer, camera, gallery, QR scanner) and turns their activity results back
 * into strings, bitmaps or files. Most builders catch any exception and return null, so callers
 * must null-check before starting the intent. The QR, camera and crop helpers share static state:
 * the qr_ fields are defaults read when a capture intent is built, and cameraLastFile is set by
 * intentForCameraFull and later consumed by one of the two full-camera result methods. That
 * pairing means a full-camera intent must be built before its result is read, and this state is
 * shared by every caller in the process.
 */
package com.zalrolin.nix.integrator;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nix_Graphics;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

public class Nix_GenericIntegrator {

    /**
     * Process-wide QR scanner defaults; setQRDefaults writes them, and the short
     * intentForQRCaptureActivity overloads read them. reverseImage and copyToClipboard are read by
     * every overload, because no overload takes them as parameters.
     */
    public static boolean qr_useFrontLight = false;
    public static boolean qr_vibrateOnDecoded = false;
    public static boolean qr_playBeepOnDecoded = true;
    public static boolean qr_reverseImage = false;
    public static boolean qr_copyToClipboard = false;

    /**
     * Target file of the pending full-size camera capture; null when no capture is pending or its
     * result has already been consumed.
     */
    public static File cameraLastFile;
    /**
     * PNG written by fileForImageSourceBitmap; the previous file is deleted whenever a new one is
     * requested.
     */
    public static File imageCropSourceFile;
    /**
     * Last file handed out by fileForImageDestination.
     */
    private static File imageCropDestinationFile;

    /**
     * Uses ACTION_VIEW on a tel: URI, so the number is shown for the user to dial rather than
     * called directly; for example "5551234" becomes tel:5551234, and a null phone yields null.
     */
    public static Intent intentForCallActivityForPhone(String phone){
        if (phone != null){
            try {
                Uri uri = Uri.parse("tel:" + phone);
                return new Intent(Intent.ACTION_VIEW, uri);
            }catch (Exception e){
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * The name extra is always put, even when null, while phone and email are only added when
     * non-null.
     */
    public static Intent contactIntentForAdd(String contactName, String phoneNumber, String email){
        try {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
            if (phoneNumber != null){
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            }
            if (email != null){
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            }
            return intent;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks the number up through the PhoneLookup filter URI and reports whether any row matches.
     * A null number or any query exception gives false, and the finally block closes the cursor on
     * every path.
     */
    public static boolean contactCheckIfExists(Context context, String phoneNumber){
        if (phoneNumber != null){
            Cursor contactLookup = null;

            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] projection = {
                        ContactsContract.Contacts._ID,
                        ContactsContract.PhoneLookup.NUMBER,
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };

                contactLookup = context.getContentResolver().query(uri, projection,
                        null, null, null);

                // moveToFirst is false for an empty cursor, which means no contact matched.
                if (contactLookup.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(contactLookup != null) {
                    contactLookup.close();
                }
            }
        }
        return false;
    }

    /**
     * Builds a send URL with only the non-empty parameters. For example, message "hi there" and
     * phone "5511" give "send?text=hi+there&phone=5511", because URLEncoder turns spaces into "+";
     * with both empty the URL ends at "send?".
     */
    public static Intent intentForWhatsApp(String message, String contactPhone){
        try {
            String url = "https://api.whatsapp.com/send?";
            boolean hasParam = false;
            if (!Nix_Utils.stringIsEmpty(message)){
                url += "text="+ URLEncoder.encode(message, "utf-8");
                hasParam = true;
            }
            if (!Nix_Utils.stringIsEmpty(contactPhone)){
                // The flag puts "&" only when a text parameter precedes the phone, so a lone phone
                // gives "send?phone=...".
                if (hasParam){
                    url += "&";
                }
                url += "phone="+URLEncoder.encode(contactPhone, "utf-8");
            }
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse(url));
            return sendIntent;
        }catch (Exception e){
            Nlog.ex(Nix_GenericIntegrator.class, e);
            return null;
        }
    }

    /**
     * Plain-text ACTION_SEND restricted by setPackage to one app, so no chooser appears; a null
     * text returns null before anything is built.
     */
    public static Intent intentForWhatsAppActivityChooserForText(String text){
        if (text == null){
            return null;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            // The same text also goes under the "sms_body" key for receivers that read that extra
            // instead of EXTRA_TEXT.
            intent.putExtra("sms_body", text);
            intent.setPackage("com.whatsapp");
            return intent;

        }catch (Exception e){
            return null;
        }
    }

    /**
     * ACTION_SENDTO with an smsto: URI addresses the message to the phone; text, when given, is
     * placed under both EXTRA_TEXT and "sms_body".
     */
    public static Intent intentForSmsActivityChooserForPhone(String phone, String text){
        if (phone == null){
            return null;
        }
        try{
            Uri uri = Uri.parse("smsto:" + phone);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            if (text != null){
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra("sms_body", text);
            }

            return intent;

        }catch (Exception e){
            return null;
        }
    }

    public static Intent intentForGeoActivityForLocation(Location location){
        return intentForGeoActivityForLocation(location, null);
    }

    /**
     * The location must be non-null, since its coordinates are read before the delegate's try
     * block.
     */
    public static Intent intentForGeoActivityForLocation(Location location, String label){
        return intentForGeoActivityForLatLng(location.getLatitude(), location.getLongitude(), label);
    }

    public static Intent intentForGeoActivityForLatLng(Double latitude, Double longitude){
        return intentForGeoActivityForLatLng(latitude, longitude, null);
    }

    /**
     * Produces "geo:0,0?q=<lat>,<lng>", with the label in parentheses appended only when it is
     * non-empty; the 0,0 centre makes the maps app position itself from the q query.
     */
    public static Intent intentForGeoActivityForLatLng(Double latitude, Double longitude, String label){
        try {
            String geoString = "geo:0,0?q="+
                    Nix_Utils.stringDoubleForceDotSeparator(latitude) +","
                    +Nix_Utils.stringDoubleForceDotSeparator(longitude);
            if (!Nix_Utils.stringIsEmpty(label)){
                geoString += "("+ Nix_Utils.urlEncodeString(label) +")";
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
        }catch (Exception e){
            return null;
        }
    }

    public static Intent intentForGeoActivityForString(String str){
        return intentForGeoActivityForString(str, null);
    }

    public static Intent intentForGeoActivityForString(String str, String label){
        try {
            // The query is appended as given, so the caller must pass text that is already valid
            // inside a URI; only the label is encoded.
            String geoString = "geo:0,0?q="+str;
            if (!Nix_Utils.stringIsEmpty(label)){
                geoString += "("+ Nix_Utils.urlEncodeString(label) +")";
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Delegates with the application context from Nix_Configs.
     */
    public static Intent intentForEmailActivityForMessage(String toAddressString, String subject, String body){
        return intentForEmailActivityForMessage(toAddressString, subject, body, Nix_Configs.getContext());
    }

    public static Intent intentForEmailActivityForMessage(String toAddressString, String subject, String body, Context context){
        try {
            // Subject and body go through Uri.encode, so "Hi you" becomes "Hi%20you", while the
            // address is inserted unencoded.
            String email = "mailto:" + toAddressString + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
            return new Intent(Intent.ACTION_VIEW, Uri.parse(email));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Keeps the current reverseImage and copyToClipboard values while replacing the other three
     * defaults.
     */
    public static void setQRDefaults(boolean useFrontLight, boolean vibrateOnDecode, boolean playBeepOnDecode){
        setQRDefaults(useFrontLight, vibrateOnDecode, playBeepOnDecode, qr_reverseImage, qr_copyToClipboard);
    }

    /**
     * Changes only intents built after this call, since each builder copies the values into a
     * fresh config.
     */
    public static void setQRDefaults(boolean useFrontLight, boolean vibrateOnDecode, boolean playBeepOnDecode, boolean reverseImage, boolean copyToClipboard){
        qr_useFrontLight = useFrontLight;
        qr_vibrateOnDecoded = vibrateOnDecode;
        qr_playBeepOnDecoded = playBeepOnDecode;
        qr_reverseImage = reverseImage;
        qr_copyToClipboard = copyToClipboard;
    }

    public static Intent intentForQRCaptureActivity(Context context){
        return intentForQRCaptureActivity(context, qr_useFrontLight, qr_vibrateOnDecoded, qr_playBeepOnDecoded);
    }

    public static Intent intentForQRCaptureActivity(Context context, boolean useFrontLight, boolean vibrateOnDecode){
        return intentForQRCaptureActivity(context,  useFrontLight, vibrateOnDecode, qr_playBeepOnDecoded);
    }

    /**
     * Packs the flags into a ZXingLibConfig under the "zxingLibConfig" extra for CaptureActivity.
     * reverseImage and copyToClipboard always come from the static defaults; start it for a result
     * and pass the outcome to stringFromQRCaptureActivity.
     */
    public static Intent intentForQRCaptureActivity(Context context, boolean useFrontLight, boolean vibrateOnDecode, boolean playBeepOnDecode){
        try{
            Intent it = new Intent(context, CaptureActivity.class);
            ZXingLibConfig config = new ZXingLibConfig();
            config.useFrontLight = useFrontLight;
            config.vibrateOnDecoded = vibrateOnDecode;
            config.playBeepOnDecoded = playBeepOnDecode;
            config.reverseImage = qr_reverseImage;
            config.copyToClipboard = qr_copyToClipboard;
            it.putExtra("zxingLibConfig", config);
            return it;

        }catch (Exception e){
            Nlog.ex("Erro QR ",e);
            return null;
        }
    }

    /**
     * Returns the "SCAN_RESULT" extra only on RESULT_OK; a cancelled scan or any other result
     * gives null without touching data.
     */
    public static String stringFromQRCaptureActivity(int result, Intent data){
        String contents = null;
        if (result == Activity.RESULT_OK) {
            contents = data.getStringExtra("SCAN_RESULT");
        }
        return contents;
    }

    public static boolean openStoreInApp(Context context){
        return openStoreInApp(context, context.getPackageName());
    }

    /**
     * Tries the market: URI first and, only when no activity handles it, falls back to the web
     * store URL. It returns false only if the fallback also throws; any other exception from the
     * first attempt propagates to the caller.
     */
    public static boolean openStoreInApp(Context context, String packageName){

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Same market-then-web fallback as the Context overload, but started from the fragment.
     */
    public static boolean openStoreInApp(Fragment fragment, String packageName){

        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * The argument is used as a filesystem path and turned into a content URI of the library's
     * FileProvider, so it must lie under one of its paths. NEW_TASK is required when context is
     * not an Activity.
     */
    public static boolean openUpdateAPKIntentInURL(Context context, String fullPathURL){
        // Any failure, including a path the provider cannot expose, is logged and reported as
        // false.
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Nix_Application.getInstance().nix_getExposedFileUri(new File(fullPathURL)),
                    "application/vnd.android.package-archive");
            // setFlags replaces any existing flags; the read grant lets the installer open the
            // content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        }
        catch (Exception e){
            Nlog.ex("Erro no intent update apk" , e);
            return false;
        }
    }

    /**
     * Without EXTRA_OUTPUT the camera returns only a small bitmap in the "data" extra, which
     * bitmapFromCameraThumbActivityResult reads.
     */
    public static Intent intentForCameraThumb(){
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    public static Intent intentForCameraFull(){
        // Removes the file from any earlier capture before a new target is assigned, so only one
        // pending capture file exists.
        Nix_FileUtils.deleteFile(cameraLastFile);
        cameraLastFile = Nix_Application.getInstance().nix_getExposedPublicFile("nix_camera.png");
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full-size image to the exposed URI of
        // cameraLastFile instead of returning it in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Nix_Application.getInstance().nix_getExposedFileUri(cameraLastFile));
        return intent;
    }

    public static Bitmap bitmapFromCameraThumbActivityResult(int result, Intent intent){
        Bitmap img = null;
        if (result == Activity.RESULT_OK) {
            // Reads the "data" extra only on RESULT_OK; other results return null.
            img = (Bitmap) intent.getExtras().get("data");
        }
        return img;
    }

    /**
     * On success the image is decoded, then the file is deleted and cleared. On cancel the file is
     * deleted and null returned; if decoding throws, the file stays and intentForCameraFull
     * deletes it on the next capture.
     */
    public static Bitmap bitmapFromCameraFullActivityResult(int result){
        Bitmap img = null;
        if (result == Activity.RESULT_OK && cameraLastFile != null){
            try {
                img = Nix_Graphics.bitmapWithExifRotateIfNeeded(cameraLastFile.getAbsolutePath());
                Nix_FileUtils.deleteFile(cameraLastFile);
                cameraLastFile = null;
            }catch (Exception e){
                Nlog.ex("Nix_GenericIntegrator.bitmapFromCameraFullActivityResult Ex", e);
                img = null;
            }
        }else{
            if (cameraLastFile != null){
                Nix_FileUtils.deleteFile(cameraLastFile);
                cameraLastFile = null;
            }
            img = null;
        }
        return img;
    }

    /**
     * Hands the captured file itself to the caller, who then owns and must delete it. The field is
     * cleared, so the next intentForCameraFull no longer deletes it; on cancel the file is deleted
     * instead.
     */
    public static File bitmapFileFromCameraFullActivityResult(int result){
        File img = null;
        if (result == Activity.RESULT_OK && cameraLastFile != null){
            try {
                img = cameraLastFile;
                cameraLastFile = null;
            }catch (Exception e){
                Nlog.ex("Nix_GenericIntegrator.bitmapFileFromCameraFullActivityResult Ex", e);
                img = null;
            }
        }else{
            if (cameraLastFile != null){
                Nix_FileUtils.deleteFile(cameraLastFile);
                cameraLastFile = null;
            }
            img = null;
        }
        return img;
    }

    /**
     * Offers ACTION_GET_CONTENT as the chooser's main target, with an ACTION_PICK on external
     * media images added as an extra initial choice; both are limited to images.
     */
    public static Intent intentForGalleryPhoto(String chooserTitle){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent alternativeIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        alternativeIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {alternativeIntent});

        return chooserIntent;

    }

    /**
     * Resolves the picked URI to a filesystem path through the MediaStore DATA column, then
     * decodes that path. A non-OK result or any exception along the way gives null.
     */
    public static Bitmap bitmapFromGalleryActivityResult(int result, Intent data, Context context){
        Bitmap bmp = null;
        if (result == Activity.RESULT_OK){
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = context.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                bmp = Nix_Graphics.bitmapWithExifRotateIfNeeded(picturePath);
            }catch (Exception e){
                Nlog.ex("Nix_GenericIntegrator.bitmapFromGalleryActivityResult Ex", e);
                bmp = null;
            }
        }
        return bmp;
    }

    /**
     * Each call deletes the previous source file and writes the bitmap as PNG, whose quality
     * argument has no effect because PNG is lossless. On a write failure it returns null, but the
     * field still points at the new path.
     */
    public static File fileForImageSourceBitmap(Bitmap bmp){
        if (imageCropSourceFile != null){
            Nix_FileUtils.deleteFile(imageCropSourceFile);
        }
        imageCropSourceFile = Nix_Application.getInstance().nix_getExposedPublicFile("nix_crop_source.png");
        try (FileOutputStream fos = new FileOutputStream(imageCropSourceFile)){
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return imageCropSourceFile;
        }catch (Exception e){
            Nlog.ex("Nix_GenericIntegrator.fileForImageSourceBitmap Ex", e);
            return null;
        }
    }

    public static Uri uriForImageSourceBitmap(Bitmap bmp){
        // Wraps the source file in a file: URI rather than the exposed content URI used by the
        // camera helpers.
        return Uri.fromFile(fileForImageSourceBitmap(bmp));
    }

    /**
     * When overwrite is true, an existing destination is deleted and the path fetched again;
     * otherwise an existing file is returned untouched.
     */
    public static File fileForImageDestination(boolean overwrite){
        imageCropDestinationFile = Nix_Application.getInstance().nix_getExposedPublicFile("nix_crop_dest.png");
        if (imageCropDestinationFile.exists() && overwrite){
            Nix_FileUtils.deleteFile(imageCropDestinationFile);
            imageCropDestinationFile = Nix_Application.getInstance().nix_getExposedPublicFile("nix_crop_dest.png");
        }
        return imageCropDestinationFile;
    }

    /**
     * Asks the media scanner to index the file through a broadcast. True means only that the
     * broadcast was sent, not that the scan has finished.
     */
    public static boolean sendMediaScanIntent(File mediaFile, Context context){
        try
        {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(mediaFile);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
