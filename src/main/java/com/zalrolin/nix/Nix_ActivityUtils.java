/*
 * Static helpers for activities: they toggle the keep-screen-on window flag, compare a view's tag
 * with a string resource, show toasts through the context held by Nix_Configs, and manage one
 * shared progress dialog. The open methods dismiss whatever dialog the static field holds before
 * showing a new one, so the field always refers to the newest dialog. dismissLastProgressDialog
 * and getLastProgressDialog act on that same field.
 */
package com.zalrolin.nix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class Nix_ActivityUtils
{
    /**
     * Newest dialog shown by openProgressDialog; it is null when none was opened or after
     * dismissLastProgressDialog has run.
     */
    private static ProgressDialog singletonProgressDialog;

    public static void addScreenKeepOnFlag(Activity act)
    {
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void removeScreenKeepOnFlag(Activity act)
    {
        act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static boolean isViewTagEquals(View view, int resIdTag)
    {
        if (view == null)
            return false;

        // The tag text is resolved from the shared context, so Nix_Configs must already hold one;
        // because equals is called on the resource string, a null view tag just gives false.
        String tagStrg = Nix_Configs.getContext().getString(resIdTag);
        if (tagStrg == null) {
            return false;
        } else {
            return tagStrg.equals(view.getTag());
        }
    }

    public static void makeLongToast(String msg)
    {
        Toast.makeText(Nix_Configs.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public static void makeLongToast(int msg)
    {
        Toast.makeText(Nix_Configs.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    public static void makeShortToast(String msg)
    {
        Toast.makeText(Nix_Configs.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void makeShortToast(int msg)
    {
        Toast.makeText(Nix_Configs.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static ProgressDialog openProgressDialog(Context ctx, String title, String msg, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        // Closes the previous dialog first, so it is not left on screen once the field no longer
        // references it.
        dismissLastProgressDialog();

        singletonProgressDialog = ProgressDialog.show(ctx, title, msg, indeterminate, cancelable, cancelListener);
        singletonProgressDialog.setCanceledOnTouchOutside(false);

        // Applies the app-wide dialog look from Nix_Application, so the application's onCreate
        // must already have run.
        Nix_Application.getInstance().getLayoutStandards().setupProgressLoadingDefaultView(singletonProgressDialog);

        if (cancelListener != null)
            singletonProgressDialog.setOnCancelListener(cancelListener);

        return singletonProgressDialog;
    }

    public static ProgressDialog openProgressDialog(Context ctx, int title, int msg, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        // A resource id of 0 means no title or no message and is passed on as null.
        return openProgressDialog(ctx,
                (title != 0) ? ctx.getString(title) : null,
                (msg != 0) ? ctx.getString(msg) : null,
                indeterminate, cancelable, cancelListener);
    }

    synchronized public static void dismissLastProgressDialog()
    {
        if (singletonProgressDialog != null) {
            singletonProgressDialog.dismiss();
            singletonProgressDialog = null;
        }
    }

    public static ProgressDialog getLastProgressDialog()
    {
        return singletonProgressDialog;
    }
}
