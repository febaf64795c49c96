/*
 * Shows the results of Nix_ValidatorField.validate on screen and re-validates text inputs when
 * they lose focus. After each check, onAfterValidateShouldContinueValidation puts the error on a
 * TextInputLayout around the input if there is one, otherwise on the field's error TextView,
 * otherwise in a toast, and focuses the first invalid input. addOnFocusChangeListenerToField
 * installs this object on a field's EditText; on focus loss, onFocusChange reformats the text by
 * field type, validates it and shows the result without taking focus back. The field's custom
 * focus listener is called afterwards.
 */
package com.zalrolin.nix.view.validator;

import android.view.View;
import android.widget.EditText;

import com.zalrolin.nix.Nix_ActivityUtils;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.Nix_ViewUtils;
import com.google.android.material.textfield.TextInputLayout;

public class Nix_ValidatorListenerTextInputImpl implements Nix_Validator.Nix_ValidatorListener, View.OnFocusChangeListener {

    private Nix_Validator validator;

    public Nix_ValidatorListenerTextInputImpl(Nix_Validator validator) {
        this.validator = validator;
    }

    @Override
    public boolean onAfterValidateShouldContinueValidation(Nix_Validator v, Nix_ValidatorField field, boolean isFocusField) {
        //procura o TextInputLayout do campo ou de um de seus pais
        TextInputLayout inputLayout = null;

        // Uses the input itself or its nearest TextInputLayout ancestor; the walk climbs getParent
        // while the parent is a View and stops at the first parent that isn't one.
        if(field.getField() instanceof TextInputLayout){
            inputLayout = (TextInputLayout)field.getField();
        } else {
            if(field.getField() instanceof View) {
                View child = (View) field.getField();
                while (child != null) {
                    if(child.getParent() instanceof TextInputLayout){
                        inputLayout = (TextInputLayout)child.getParent();
                        break;
                    } else if(child.getParent() instanceof View){
                        child = (View) child.getParent();
                        continue;
                    } else {
                        break;
                    }
                }
            }
        }
        if(inputLayout!=null){
            if(!field.isValidOK()){
                try {
                    // Exceptions from the layout are logged and swallowed so a display failure
                    // doesn't stop the remaining fields from being validated.
                    inputLayout.setError(field.getError());
                } catch (Exception e){
                    Nlog.ex("Erro interno color",e);
                }
                if(isFocusField) {
                    // For a layout, focus goes to its EditText; isFocusField limits this to the
                    // first invalid field.
                    Nix_ViewUtils.focusOnScrollIfUnfocusable(inputLayout.getEditText());
                }
            } else {
                try {
                    inputLayout.setError(null);
                    // Turns the error display off as well, not just its text.
                    inputLayout.setErrorEnabled(false);
                } catch (Exception e){
                    Nlog.ex("Erro interno color null", e);
                }
            }

            // Returning true lets validation go on to the next field whatever the outcome here.
            return true;
        }

        if(field.getTextViewForError()!=null){
            if(field.isValidOK()){
                // Hidden with GONE and emptied so a corrected input leaves no gap or stale text.
                field.getTextViewForError().setVisibility(View.GONE);
                field.getTextViewForError().setText("");
            } else {
                field.getTextViewForError().setVisibility(View.VISIBLE);
                field.getTextViewForError().setText(field.getError());

                if(field.getField() instanceof View && isFocusField) {
                    Nix_ViewUtils.focusOnScrollIfUnfocusable((View) field.getField());
                }
            }

            return true;
        }

        // With nowhere else to show the message a toast is used, and returning false stops
        // Nix_Validator.validate so at most one toast appears per run.
        if(!field.isValidOK()){

            if(field.getField() instanceof View && isFocusField) {
                Nix_ViewUtils.focusOnScrollIfUnfocusable((View) field.getField());
            }

            Nix_ActivityUtils.makeLongToast(field.getName()+":"+field.getError());
            return false;
        }


        return true;

    }

    /**
     * Only an EditText input or a TextInputLayout's EditText gets the listener; other input types
     * are left alone. setOnFocusChangeListener replaces any listener already on the EditText,
     * which is why fields keep a separate customFocusChangeListener.
     */
    public void addOnFocusChangeListenerToField(Nix_ValidatorField field){
        EditText ed = null;
        if(field.getField() instanceof EditText) {
            ed = (EditText)field.getField();
        } else if(field.getField() instanceof TextInputLayout){
            ed = ((TextInputLayout) field.getField()).getEditText();
        }

        if(ed==null){
            return;
        }
        ed.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast holds because addOnFocusChangeListenerToField attaches this listener only to
        // EditTexts.
        EditText ed = (EditText)v;
        // The field may have been registered with either the EditText or its TextInputLayout, so
        // both are tried.
        Nix_ValidatorField field = validator.getForField(ed);
        if(field == null) {
            field = validator.getForField(Nix_ViewUtils.getTextLayoutFromEditText(ed));
        }
        if(field==null) {
            return;
        }

        if(!hasFocus){
            String value = ed.getText().toString();

            // Reformatting comes before validate so the check sees the formatted text; types not
            // listed keep what was typed.
            switch (field.getType()){
                case DATE_BR:
                    ed.setText(Nix_Utils.stringFormatToDateBR(value));
                    break;

                case DATETIME_BR:
                    ed.setText(Nix_Utils.stringFormatToDateTimeBR(value));
                    break;

                case DATETIME_MIN_BR:
                    ed.setText(Nix_Utils.stringFormatToDateTimeMinBR(value));
                    break;

                case CURRENCY_BR:
                    ed.setText(Nix_Utils.stringFormatToCurrencyBR(value));
                    break;

                case CEP:
                    ed.setText(Nix_Utils.stringFormatToCEP_BR(value));
                    break;

                case CPF_NUM:
                case CNPJ_NUM:
                case CPF_CNPJ_NUM:
                case INTEGER:
                    ed.setText(Nix_Utils.stringRemoveNonNumeric(value));
                    break;

                case CPF_TEXT:
                case CPF_CNPJ_TEXT:
                case CNPJ_TEXT:
                    ed.setText(Nix_Utils.stringFormatToCpfCnpj(value));
                    break;

                case PLACA_BR:
                    ed.setText(Nix_Utils.stringFormatToPlacaBR(value));
                    break;

                case PHONE:
                    ed.setText(Nix_Utils.stringFormatToPhone(value));
                    break;
                case PHONE_DDD:
                    ed.setText(Nix_Utils.stringFormatToPhone(value));
                    break;
            }

            field.validate();
            // isFocusField is false so leaving an invalid input doesn't pull focus back to it; the
            // return value is ignored because only this field is checked.
            onAfterValidateShouldContinueValidation(validator, field, false);
            if(field.getCustomFocusChangeListener()!=null){
                field.getCustomFocusChangeListener().onFocusChange(v, hasFocus);
            }
            return;
        } else {
            // On gaining focus only the custom listener runs; nothing is reformatted or validated.
            if(field.getCustomFocusChangeListener()!=null){
                field.getCustomFocusChangeListener().onFocusChange(v, hasFocus);
            }
        }


    }
}
