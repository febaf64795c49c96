/*
 * Builds and shows AlertDialog windows from either string resource ids or plain strings: an item
 * list, a one-field text entry, a one-button warning, and two-button yes/no or OK/cancel prompts.
 * The int overloads turn ids into strings, or treat 0 as a request for a default, and then defer
 * to a String or builder-based variant. Every dialog here except the item list is made
 * non-cancelable, so the user must press a button. A missing click listener is replaced with a
 * no-op one, so each button still closes its dialog.
 */
package com.zalrolin.nix;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zalrolin.nix.view.Nix_ViewUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class Nix_AlertUtils
{
    private Nix_AlertUtils() {}

    /**
     * Callbacks for showEditAlert. The first is asked once, while the dialog is built, whether to
     * add a cancel button; the other two run when OK or cancel is pressed.
     */
    public interface OnAlertEditListener
    {
        boolean editAlertShouldHaveCancelButton();

        void onEditAlertOKClick(String edit);

        void onEditAlertCancelClick();
    }

    /**
     * Hook that receives the text field after the key listener is attached and just before the
     * dialog is shown.
     */
    public interface OnAlertCustomize
    {
        void customizeEdit(TextInputEditText editText);
    }

    /**
     * Resource ids equal to 0 become null labels. The String overload then drops each button whose
     * label is empty and passes a null title on unchanged.
     */
    public static void showItemsAlert(Context context, int title, String[] strgArrItems, DialogInterface.OnClickListener listener, int positive, int neutral, int negative)
    {
        showItemsAlert(context,
                (title != 0) ? context.getString(title) : null,
                strgArrItems, listener,
                (positive != 0) ? context.getString(positive) : null,
                (neutral != 0) ? context.getString(neutral) : null,
                (negative != 0) ? context.getString(negative) : null);
    }

    /**
     * One listener receives both row taps and button presses; it can tell them apart by the which
     * argument, which is the row index for an item and a negative BUTTON_* constant for a button.
     */
    public static void showItemsAlert(Context context, String title, String[] strgArrItems, DialogInterface.OnClickListener listener, String positive, String neutral, String negative)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(strgArrItems, listener);

        // A button is added only when Nix_Utils.stringIsEmpty reports its label as not empty, so
        // empty labels for all three leave just the list.
        if (!Nix_Utils.stringIsEmpty(positive))
            builder.setPositiveButton(positive, listener);

        if (!Nix_Utils.stringIsEmpty(neutral))
            builder.setNeutralButton(neutral, listener);

        if (!Nix_Utils.stringIsEmpty(negative))
            builder.setNegativeButton(negative, listener);

        builder.show();
    }

    /**
     *
     * Alert com campo de edição
     */
    public static void showEditAlert(Context context, int msgRID, int hintRID, String default_text, final OnAlertEditListener listener)
    {
        Nix_AlertUtils.showEditAlert(context, msgRID, hintRID, default_text, listener, null);
    }

    public static void showEditAlert(Context context, int msgRID, int hintRID, String default_text, final OnAlertEditListener listener, OnAlertCustomize custom)
    {
        // A 0 message id gives an empty message, and a 0 hint id falls back to the def_novoValor
        // string resource.
        Nix_AlertUtils.showEditAlert(context,
                (msgRID != 0) ? context.getString(msgRID) : "",
                (hintRID != 0) ? context.getString(hintRID) : context.getString(R.string.def_novoValor),
                default_text, listener, custom);
    }

    public static void showEditAlert(Context context, String msg, String hint, String default_text, final OnAlertEditListener listener, OnAlertCustomize custom)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);

        // The body comes from nix_dialog_edit; the code relies on it holding a TextInputEditText
        // with id txt_texto.
        View v = LayoutInflater.from(context).inflate(R.layout.nix_dialog_edit, null, false);

        final TextInputEditText edit = (TextInputEditText) v.findViewById(R.id.txt_texto);
        TextInputLayout txtInput = Nix_ViewUtils.getTextLayoutFromEditText(edit);

        // The hint is set on the enclosing TextInputLayout rather than on the field. If no layout
        // wraps the field, or the hint is empty, no hint is set.
        if (txtInput != null)
            if (!Nix_Utils.stringIsEmpty(hint)) {
                txtInput.setHint(hint);
            }

        edit.setText(default_text);

        // With a listener, OK hands the field's current text to onEditAlertOKClick, and a cancel
        // button exists only when the listener asks for one.
        if (listener != null) {
            builder.setPositiveButton(R.string.alert_OKCancel_OK, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onEditAlertOKClick(edit.getText().toString());
                }
            });

            if (listener.editAlertShouldHaveCancelButton()) {
                builder.setNegativeButton(R.string.alert_OKCancel_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        listener.onEditAlertCancelClick();
                    }
                });
            }
        } else {
            // Without a listener, a no-op OK button is still added, so the non-cancelable dialog
            // can be closed.
            builder.setPositiveButton(R.string.alert_OKCancel_OK, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });

        }

        // The back key cannot close the dialog, so it ends only through its buttons.
        builder.setCancelable(false);
        builder.setView(v);

        // The dialog is created before the key listener is attached, because the listener needs it
        // to reach the positive button.
        final AlertDialog alert = builder.create();

        edit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // A null event is passed on unhandled.
                if (event == null)
                    return false;

                // Enter, numpad Enter and the search key all submit the dialog by clicking OK, as
                // though the user had tapped it.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_ENTER:
                        // OK is clicked only on key release, so one press submits once. The
                        // matching key-down is still consumed by returning true, so the field does
                        // not act on these keys.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            Button btOK = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (btOK != null) {
                                // Moving focus to the button first takes it off the field before
                                // the click runs.
                                btOK.requestFocus();
                                btOK.performClick();
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        // The hook runs last, so it can replace the text and the key listener set above.
        if (custom != null)
            custom.customizeEdit(edit);

        alert.show();
    }

    /**
     * Alert
     */

    // Alert com 1 botao
    static public void showWarningAlert(Context context, int msgRID)
    {
        // A 0 button title and a 0 title id select the default OK label and no title, and the null
        // listener becomes a no-op.
        showWarningAlert(context, msgRID, 0, 0, null);
    }

    static public void showWarningAlert(Context context, int msgRID, DialogInterface.OnClickListener buttonOKClick)
    {
        showWarningAlert(context, msgRID, 0, 0, buttonOKClick);
    }

    static public void showWarningAlert(Context context, String msg)
    {
        showWarningAlert(context, msg, null, null, null);
    }

    static public void showWarningAlert(Context context, String msg, DialogInterface.OnClickListener buttonOKClick)
    {
        showWarningAlert(context, msg, null, null, buttonOKClick);
    }

    /**
     * Resource-id variant: a 0 okButtonTitleRID falls back to alert_warn_OK and a 0 titlePromptRID
     * leaves the title unset. msgRID goes straight to setMessage, so it must be a real string
     * resource.
     */
    static public void showWarningAlert(Context context, int msgRID, int okButtonTitleRID, int titlePromptRID, DialogInterface.OnClickListener buttonOKClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A no-op listener still lets the button close the dialog, because AlertDialog dismisses
        // after a standard button's listener runs.
        if (buttonOKClick == null)
            buttonOKClick = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {}
            };

        if (titlePromptRID != 0)
            builder.setTitle(titlePromptRID);

        if (okButtonTitleRID == 0)
            okButtonTitleRID = R.string.alert_warn_OK;

        builder.setMessage(msgRID)
                .setCancelable(false)
                .setPositiveButton(okButtonTitleRID, buttonOKClick);

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * String variant: null, not empty, is the sentinel here. A null title leaves the title unset,
     * and a null label falls back to alert_OKCancel_OK, unlike the alert_warn_OK label of the id
     * variant.
     */
    static public void showWarningAlert(Context context, String msg, String okButtonTitle, String titlePrompt, DialogInterface.OnClickListener buttonOKClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (buttonOKClick == null)
            buttonOKClick = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {}
            };

        if (titlePrompt != null)
            builder.setTitle(titlePrompt);

        if (okButtonTitle == null) {
            okButtonTitle = context.getString(R.string.alert_OKCancel_OK);
        }

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(okButtonTitle, buttonOKClick);

        AlertDialog alert = builder.create();

        alert.show();
    }

    // Alert com 2 botoes
    static public void showTwoAlert(Context context, int msgRID, int promptTitleRID, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick, int buttonPositiveRIDTag, int buttonNegativeRIDTag)
    {
        // Two-button prompt from resource ids: a 0 label id picks the yes or no string, a 0 title
        // id leaves the title unset, and null listeners become no-ops, so either button just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (buttonPositiveClick == null)
            buttonPositiveClick = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {}
            };

        if (buttonNegativeClick == null)
            buttonNegativeClick = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {}
            };

        if (promptTitleRID != 0)
            builder.setTitle(promptTitleRID);

        if (buttonPositiveRIDTag == 0)
            buttonPositiveRIDTag = R.string.alert_yesNo_Yes;

        if (buttonNegativeRIDTag == 0)
            buttonNegativeRIDTag = R.string.alert_yesNo_No;

        builder.setMessage(msgRID)
                .setCancelable(false)
                .setPositiveButton(buttonPositiveRIDTag, buttonPositiveClick)
                .setNegativeButton(buttonNegativeRIDTag, buttonNegativeClick);

        AlertDialog alert = builder.create();

        alert.show();
    }

    static public void showTwoAlert(Context context, String msg, String titlePrompt, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick, String buttonPositiveTagStrg, String buttonNegativeTagStr)
    {
        // Delegates with no custom view.
        showTwoAlert(context, msg, titlePrompt, buttonPositiveClick, buttonNegativeClick, buttonPositiveTagStrg, buttonNegativeTagStr, null);
    }

    /**
     * Full two-button variant. A non-null view is set as the dialog's custom content next to the
     * message, and null labels default to the yes/no strings.
     */
    static public void showTwoAlert(Context context, String msg, String titlePrompt, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick, String buttonPositiveTagStrg, String buttonNegativeTagStr, View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (buttonPositiveClick == null)
            buttonPositiveClick = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {}
            };

        if (buttonNegativeClick == null)
            buttonNegativeClick = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id) {}
            };

        if (titlePrompt != null)
            builder.setTitle(titlePrompt);

        if (view != null)
            builder.setView(view);

        if (buttonPositiveTagStrg == null)
            buttonPositiveTagStrg = context.getString(R.string.alert_yesNo_Yes);

        if (buttonNegativeTagStr == null)
            buttonNegativeTagStr = context.getString(R.string.alert_yesNo_No);

        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(buttonPositiveTagStrg, buttonPositiveClick)
                .setNegativeButton(buttonNegativeTagStr, buttonNegativeClick);

        AlertDialog alert = builder.create();

        alert.show();
    }

    static public void showYesNoAlert(Context context, int msgRID, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick)
    {
        // Passes a 0 title id, so this yes/no prompt has no title.
        showTwoAlert(context, msgRID,
                0,
                buttonPositiveClick, buttonNegativeClick,
                R.string.alert_yesNo_Yes, R.string.alert_yesNo_No);
    }

    static public void showYesNoAlert(Context context, String msg, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick)
    {
        // The labels are resolved here instead of relying on the null defaults of showTwoAlert.
        showTwoAlert(context, msg,
                null,
                buttonPositiveClick,
                buttonNegativeClick,
                context.getString(R.string.alert_yesNo_Yes),
                context.getString(R.string.alert_yesNo_No));
    }

    static public void showOKCancelAlert(Context context, int msgRID, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick)
    {
        // Same prompt labelled with the OK/cancel strings: the positive listener is bound to OK
        // and the negative one to cancel.
        showTwoAlert(context, msgRID, 0,
                buttonPositiveClick, buttonNegativeClick,
                R.string.alert_OKCancel_OK, R.string.alert_OKCancel_Cancel);
    }

    static public void showOKCancelAlert(Context context, int msgRID, int promptTitleRID, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick)
    {
        // Adds a title from promptTitleRID; 0 still means no title.
        showTwoAlert(context, msgRID, promptTitleRID,
                buttonPositiveClick, buttonNegativeClick,
                R.string.alert_OKCancel_OK, R.string.alert_OKCancel_Cancel);
    }

    static public void showOKCancelAlert(Context context, String msg, DialogInterface.OnClickListener buttonPositiveClick, DialogInterface.OnClickListener buttonNegativeClick)
    {
        showTwoAlert(context, msg, null, buttonPositiveClick, buttonNegativeClick,
                context.getString(R.string.alert_OKCancel_OK),
                context.getString(R.string.alert_OKCancel_Cancel));
    }
}
