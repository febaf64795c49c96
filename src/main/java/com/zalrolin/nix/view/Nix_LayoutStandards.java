/*
 * Holds per-instance registries of colors, typefaces and strings looked up by string keys. It also
 * offers helpers that show an alert or toast for a stored string and that dress a ProgressDialog
 * in the library's loading layout. Values live in HashMaps, so a key can be overwritten, and a
 * missing key reads as null just like a key stored with null.
 */
package com.zalrolin.nix.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_AlertUtils;
import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.R;

import java.util.HashMap;

public class Nix_LayoutStandards {

    private HashMap<String, Integer> colors = new HashMap<>();
    private HashMap<String, Typeface> fonts = new HashMap<>();
    private HashMap<String, String > strings = new HashMap<>();

    public Nix_LayoutStandards(){}

    public void setColor(@NonNull String key, @Nullable Integer color){
        colors.put(key, color);
    }

    @Nullable
    public Integer getColor(@NonNull String key){
        return colors.get(key);
    }

    /**
     * Replaces the map rather than clearing it; fonts and strings are reset the same way.
     */
    public void resetColors(){
        colors = new HashMap<>();
    }

    public void setFont(@NonNull String key, @Nullable Typeface font){
        fonts.put(key, font);
    }

    @Nullable
    public Typeface getFont(@NonNull String key){
        return fonts.get(key);
    }

    public void clearFonts(){
        fonts = new HashMap<>();
    }

    public void setString(@NonNull String key, @Nullable String value){
        strings.put(key, value);
    }

    public void setString(@NonNull String key, @StringRes int id){
        // The resource is resolved once, at call time, through Nix_Configs.getContext(), and the
        // text is stored as a plain String.
        strings.put(key, Nix_Configs.getContext().getString(id));
    }

    @Nullable
    public String getString(@NonNull String key){
        return strings.get(key);
    }

    public void clearStrings(){
        strings = new HashMap<>();
    }

    public void showAlertOKForString(@NonNull String key, @NonNull Context context,
                                     @Nullable DialogInterface.OnClickListener onClickListener){
        // The text comes from getString, so an unknown key passes null to the alert.
        Nix_AlertUtils.showWarningAlert(context, getString(key), onClickListener);
    }

    public void showAlertOKForString(@NonNull String key, @NonNull Context context){
        Nix_AlertUtils.showWarningAlert(context, getString(key), null);
    }

    public void showToastLongForStringKey(@NonNull String key){
        // The key is looked up in the strings map, so a missing key passes null to the toast
        // helper.
        Nix_ActivityUtils.makeLongToast(getString(key));
    }

    public void showToastShortForStringKey(@NonNull String key){
        Nix_ActivityUtils.makeShortToast(getString(key));
    }

    public void setupProgressLoadingDefaultView(@NonNull ProgressDialog progressDialog){
        // Swaps in the library's loading layout and makes the window background transparent, so
        // only that layout shows.
        progressDialog.setContentView(R.layout.nix_progress_loading);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
