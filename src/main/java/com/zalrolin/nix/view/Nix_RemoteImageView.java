package com.zalrolin.nix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.zalrolin.nix.Nix_Application;
import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nix_Graphics;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.security.Nix_Crypto;
import com.zalrolin.nix.ws.Nix_Request;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Shows an image loaded from a URL, with a spinner while it loads. Caching, the error image and
 * optional custom networking come from a Nix_RemoteImageViewDelegate.
 */
public class Nix_RemoteImageView extends RelativeLayout implements Nix_Request.Nix_RequestDelegate {
    /**
     * Setup the drawable to be used in errors
     */
    public static int drawable_connectionError;
    protected ImageView imageView;
    protected ProgressBar progress;
    public Nix_Request request;

    private int reuseIdentifier;

    private Nix_RemoteImageViewDelegate delegate;

    private String currentURL;
    private boolean ignoreCache = false;

    private ImageView.ScaleType imageViewScaleType = ImageView.ScaleType.FIT_CENTER;

    public Nix_RemoteImageView(Context context) {
        super(context);
        initialize(context, null);
    }

    public Nix_RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public Nix_RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public void customizeImageViewLayout(ImageView image) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        image.setLayoutParams(lp);
    }

    /**
     * Customize the ProgressBar layout
     */
    public void customizeProgressBar() {
        // The spinner keeps its own size and stays centered.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        progress.setLayoutParams(lp);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialized. The same holds for customizeImageViewLayout and customizeImageView.
     */
    public ImageView onCreateImageView(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(imageViewScaleType);
        return view;
    }

    private void initialize(Context context, AttributeSet attributeSet) {
        imageView = onCreateImageView(context);
        customizeImageViewLayout(imageView);
        customizeImageView(imageView);
        addView(imageView);
    }

    public void customizeImageView(ImageView imageView) {

    }

    private void setLoadingState() {
        //Cancel Requests and clean image
        cancelRequest();
        imageView.setImageDrawable(null);

        //Remove the old progressBar and create a new one
        releaseProgress();
        progress = new ProgressBar(this.getContext());
        customizeProgressBar();
        addView(progress);

        progress.setIndeterminate(true);
    }

    private void releaseProgress() {
        if (progress != null) {
            removeView(progress);
            progress = null;
        }
    }

    /**
     * Set image into the ImageView
     *
     * @param drawable
     */
    public void setImage(Drawable drawable) {
        // Every image path removes the spinner: network, cache and error.
        releaseProgress();
        imageView.setImageDrawable(drawable);
        invalidate();
    }

    /**
     * Set image into the ImageView
     *
     * @param bitmap
     */
    public void setImage(Bitmap bitmap) {
        releaseProgress();
        imageView.setImageBitmap(bitmap);
        invalidate();
    }

    /**
     * Cancel current loading job
     */
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * Load a image from remote url, using a default delegate
     *
     * @param url
     */
    public void loadFromURL(String url, boolean ignoreCache) {
        loadFromURL(url, null, ignoreCache);
    }

    /**
     * Load a image from remote url
     *
     * @param url
     * @param delegate can be null
     */
    public void loadFromURL(String url, Nix_RemoteImageViewDelegate delegate, boolean ignoreCache) {
        // Falls back to the shared default delegate, which caches files by URL and never uses
        // manual requests.
        if (delegate == null)
            delegate = Nix_RemoteImageViewDelegateImpl.getInstance();

        this.delegate = delegate;
        this.ignoreCache = ignoreCache;
        this.currentURL = url;

        // The loading state is entered before either path, so a manual request also starts with a
        // cleared image and a spinner. Its result has to arrive through setImage.
        setLoadingState();
        if (delegate.remoteImage_shouldUseDelegateRequest(this)) {
            delegate.remoteImage_executeManualRequest(this, url);
        } else {
            request = new Nix_Request(this, url, Nix_Request.TYPE_BYTE);
            request.send();
        }
    }

    /**
     * Load the cached image from remote url, if PROVIDED
     *
     * @param url
     */
    public void loadFromURLCacheFirst(String url) {
        loadFromURLCacheFirst(url, null);
    }

    /**
     * Load the cached image from remote url, if PROVIDED
     *
     * @param url
     * @param delegate can be null
     */
    public void loadFromURLCacheFirst(String url, Nix_RemoteImageViewDelegate delegate) {
        if (delegate == null)
            delegate = Nix_RemoteImageViewDelegateImpl.getInstance();

        this.delegate = delegate;
        this.currentURL = url;

        Drawable cachedDrawable = delegate.remoteImage_restoreImageFromCache(this, url);
        // On a cache hit no request is sent and the spinner is never shown. A request still
        // running for an earlier URL is cancelled, so its result does not replace this image.
        if (cachedDrawable != null) {
            //show cached image
            cancelRequest();
            setImage(cachedDrawable);
        } else {
            //load normally
            loadFromURL(url, delegate, false);
        }
    }

    public void setReuseIdentifier(int reuseIdentifier) {
        this.reuseIdentifier = reuseIdentifier;
    }

    public int getReuseIdentifier() {
        return reuseIdentifier;
    }

    @Override
    public boolean onRequestIsHttpStatusOK(Nix_Request request, int code) {
        // Only 200 counts as success; other 2xx codes do not.
        return code == 200;
    }

    @Override
    public void onRequestWillBegin(Nix_Request connectionItem) {

    }

    @Override
    public void onRequestException(Nix_Request connectionItem, int status, Exception ex) {
        // Ignore callbacks from a request that has been replaced or cancelled.
        if (connectionItem != this.request)
            return;
        Nlog.ex("== Nix_Request exception (Remote image delegate) ==", ex);

        // With ignoreCache set, a cached copy is not used as a fallback either.
        if (ignoreCache) {
            setImage(delegate.remoteImage_drawableForError(this));
        } else {
            //restore drawable from cache if exist, or draw error
            Drawable cachedDrawable = delegate.remoteImage_restoreImageFromCache(this, currentURL);
            if (cachedDrawable != null)
                setImage(cachedDrawable);
            else
                setImage(delegate.remoteImage_drawableForError(this));
        }

        // Drops the delegate once the load has finished; the next load sets it again.
        releaseVars();
    }

    @Override
    public void onRequestCanceled(Nix_Request connectionItem, int status) {
        if (connectionItem != this.request)
            return;
        Nlog.a("== Nix_Request cancelled ==");
    }

    @Override
    public void onRequestUpdate(Nix_Request connectionItem, int length, int totalSent, float responseProgress) {

    }

    @Override
    public void onRequestOK(Nix_Request request) {
        if (request != this.request) {
            return;
        }
        try {
            byte[] dataResponse = request.getByteResponse();
            //store data to cache, if any
            if (!ignoreCache) {
                delegate.remoteImage_storeImageToCache(this, dataResponse, currentURL, request.getResponseHeader("Content-Type"));
            }
            //set the drawable to the imageview
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(dataResponse));
            if (bitmap == null) {
                setImage(delegate.remoteImage_drawableForError(this));
            } else {
                // Scaled down to the maximum texture size so that large images can still be drawn.
                bitmap = Nix_Graphics.resizeBitmapToMaxTextureSize(bitmap);
                BitmapDrawable drawable = new BitmapDrawable(Nix_Configs.getContext().getResources(), bitmap);
                setImage(drawable);
            }

        } catch (Exception e) {
            // Any failure while caching or decoding shows the error drawable.
            setImage(delegate.remoteImage_drawableForError(this));
            e.printStackTrace();
        }
        releaseVars();
    }

    public void releaseVars() {
        //clean vars
        delegate = null;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView.ScaleType getImageViewScaleType() {
        return imageViewScaleType;
    }

    public void setImageViewScaleType(ImageView.ScaleType imageViewScaleType) {
        // onCreateImageView reads the field, so the type also applies when the image view has not
        // been created yet.
        if (imageView != null)
            imageView.setScaleType(imageViewScaleType);
        this.imageViewScaleType = imageViewScaleType;
    }

    /**
     * @return a rectangle that defines the Drawable physical area
     */
    public Rect getImageBounds() {
        // Returns an empty rect when there is no image view or no drawable.
        Rect bounds = new Rect(0, 0, 0, 0);

        if (getImageView() != null && getImageView().getDrawable() != null) {
            bounds = getImageView().getDrawable().getBounds();
            Nlog.a("Image Bounds: " + bounds);
        } else {
            Nlog.a("Zero rect");
        }
        return bounds;
    }

    public static interface Nix_RemoteImageViewDelegate {
        /**
         * Retrieve a drawable to be used in imageView when the image can't be shown
         *
         * @param remoteImageView
         */
        public Drawable remoteImage_drawableForError(Nix_RemoteImageView remoteImageView);

        /**
         * Store the image into local storage (it will be only called if you dont need to ignore cache)
         *
         * @param remoteImageView
         * @param data
         * @param url
         * @param contentType the Content-Type header of the response
         */
        public void remoteImage_storeImageToCache(Nix_RemoteImageView remoteImageView, byte[] data, String url, String contentType);

        /**
         * Restore the drawable from local storage
         *
         * @param remoteImageView
         * @param url
         */
        public Drawable remoteImage_restoreImageFromCache(Nix_RemoteImageView remoteImageView, String url);

        /**
         * If you should override the core networking, just handle all the request and manual send it by response delegate
         * You must take care to not perform anything related to the imageView in RemoteImageDelegate,
         * I mean, perform all changes in RemoteImageView
         *
         * @param remoteImageView
         */
        public boolean remoteImage_shouldUseDelegateRequest(Nix_RemoteImageView remoteImageView);

        /**
         * If you require manual request then you must provide here, otherwise just handle
         *
         * @param remoteImageView
         * @param urlToBeRequest
         */
        public void remoteImage_executeManualRequest(Nix_RemoteImageView remoteImageView, String urlToBeRequest);
    }

    /**
     * Default delegate: stores raw response bytes in files named after the URL and always uses the
     * built-in request.
     */
    public static class Nix_RemoteImageViewDelegateImpl implements Nix_RemoteImageViewDelegate {
        private static Nix_RemoteImageViewDelegateImpl singleton;

        public static Nix_RemoteImageViewDelegateImpl getInstance() {
            // Created on first use and shared by every view that passes a null delegate.
            if (singleton == null)
                singleton = new Nix_RemoteImageViewDelegateImpl();
            return singleton;
        }

        public static File filenameForURL(String url) {
            // The file name is the MD5 of the URL plus its lower-cased extension, so the same URL
            // always maps to the same file. A URL ending in .JPG gives "<md5 hex>.jpg".
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension == null)
                extension = "png";
            String imageFilename = Nix_Crypto.md5(url) + "." + extension.toLowerCase();
            return Nix_Application.getInstance().cache_newImageFile(imageFilename);
        }

        @Override
        public Drawable remoteImage_drawableForError(Nix_RemoteImageView remoteImageView) {
            // 0 means no error drawable was configured, so the image is cleared instead.
            if (drawable_connectionError == 0)
                return null;
            return ResourcesCompat.getDrawable(Nix_Application.getInstance().getResources(), drawable_connectionError, null);
        }

        @Override
        public void remoteImage_storeImageToCache(Nix_RemoteImageView remoteImageView, byte[] data, String url, String contentType) {
            if (url == null)
                return;
            Nix_FileUtils.writeDataToFile(data, filenameForURL(url));
        }

        @Override
        public Drawable remoteImage_restoreImageFromCache(Nix_RemoteImageView remoteImageView, String url) {
            if (url == null)
                return null;
            File file = filenameForURL(url);
            if (file.exists()) {
                // Scaled down to the maximum texture size, as on the network path.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null)
                    return null;
                return new BitmapDrawable(Nix_Configs.getContext().getResources(), Nix_Graphics.resizeBitmapToMaxTextureSize(bitmap));
            } else
                return null;
        }

        @Override
        public boolean remoteImage_shouldUseDelegateRequest(Nix_RemoteImageView remoteImageView) {
            return false;
        }

        @Override
        public void remoteImage_executeManualRequest(Nix_RemoteImageView remoteImageView, String urlToBeRequest) {

        }
    }
}
