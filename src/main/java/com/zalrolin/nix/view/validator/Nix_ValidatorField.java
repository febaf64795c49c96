/*
 * Holds one input's validation settings and checks its current value against them, storing the
 * outcome in validOK and a readable message in error. validate turns the input (a TextView,
 * EditText, TextInputLayout, String or boxed number) into text, judges Switch and CheckBox by
 * checked state alone, applies the required rule, then length limits for the free-text types, then
 * the type's format test and date bounds. Messages come from string resources through the shared
 * context. Nix_Validator creates and configures these objects, and the focus listener reads error,
 * textViewForError and customFocusChangeListener to show results.
 */
package com.zalrolin.nix.view.validator;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;

public class Nix_ValidatorField {

    /**
     * Static, so one value applies to every FLOAT field; it is passed to stringIsFloat as the
     * separator.
     */
    public static String floatSeparator = ",";

    private Object field;
    private String name;
    private Nix_Validator.Nix_ValidatorType type;
    private boolean required = false;
    private int minLength = 0;
    private int maxLength = 1000;
    /**
     * Optional bounds, used only by DATE_BR, DATETIME_BR and DATETIME_MIN_BR; null means no bound
     * on that side.
     */
    private Date minDate, maxDate;

    /**
     * Result of the last validate call; false until validate has run.
     */
    private boolean validOK = false;
    private String error;

    /**
     * Set by the CPF_CNPJ types to record which of the two checks matched last.
     */
    private boolean isCPF = false;
    private TextView textViewForError;
    /**
     * Called by the default listener after its own focus handling, because that listener occupies
     * the EditText's single focus-listener slot.
     */
    private View.OnFocusChangeListener customFocusChangeListener;

    public boolean validate(){
        // Reset first so a failing run never keeps the previous message or success flag; the early
        // returns for length errors rely on validOK already being false.
        validOK = false;
        error = null;

        //se o campo for nulo e nao for obrigatorio
        if(field == null && !required){
            validOK = true;
            return true;
        }

        String fValue = null;

        // These are separate ifs, not else-ifs: an EditText is also a TextView and both read the
        // same text, and any other object type leaves fValue null.
        if(field instanceof TextView){
            fValue = ((TextView)field).getText().toString();
        }
        if(field instanceof EditText){
            fValue = ((EditText)field).getText().toString();
        }
        if(field instanceof TextInputLayout){
            fValue = ((TextInputLayout)field).getEditText().getText().toString();
        }
        if(field instanceof String){
            fValue = (String)field;
        }
            if (field instanceof Integer || field instanceof Float || field instanceof Double) {
            fValue = String.valueOf(field);
        }
        // Switch and CheckBox are TextViews too, so their label was read above, but these branches
        // decide by checked state alone and return before that text is used.
        if(field instanceof Switch) {
            Switch ch = (Switch) field;
            if(required && !ch.isChecked()){
                validOK = false;
                setError(R.string.nix_validator_error_campoObrigatorio);
                return false;
            } else {
                validOK = true;
                return true;
            }
        }
        if (field instanceof CheckBox) {
            CheckBox ch = (CheckBox) field;
            if(required && !ch.isChecked()){
                validOK = false;
                setError(R.string.nix_validator_error_campoObrigatorio);
                return false;
            } else {
                validOK = true;
                return true;
            }
        }

        // Empty text is an error only when required; an optional empty input passes with no type
        // check, so an empty optional EMAIL field is valid.
        if(Nix_Utils.stringIsEmpty(fValue)){
            if(required) {
                validOK = false;
                setError(R.string.nix_validator_error_campoObrigatorio);
                return false;
            } else {
                validOK = true;
                return true;
            }
        }

        // Length limits apply only to these five types; with minLength 3, "ab" fails and the
        // message shows 3. The other types skip the length check and rely on their format test.
        switch (type){
            case ALFA_NUMERICO:
            case ALFABETO_BR:
            case ANY:
            case INTEGER:
            case TEXTO_BR:
                if(fValue.length()<minLength){
                    setError(Nix_Configs.getContext().getString(R.string.nix_validator_error_tamanhoMin, minLength));
                    return false;
                }
                if(fValue.length()>maxLength){
                    setError(Nix_Configs.getContext().getString(R.string.nix_validator_error_tamanhoMax, maxLength));
                    return false;
                }
                break;
            case CNPJ_NUM:
            case CNPJ_TEXT:
            case DATE_BR:
            case DATETIME_BR:
            case DATETIME_MIN_BR:
            case CPF_NUM:
            case CPF_TEXT:
            case CPF_CNPJ_NUM:
            case CPF_CNPJ_TEXT:
            case CURRENCY_BR:
            case FLOAT:
            case EMAIL:
            case PHONE:
            case PHONE_DDD:
            case CEP:
            case PLACA_BR:
                break;
            // Reached only by a type constant not listed in this switch.
            default:
                Nlog.a("Nix_ValidateFieldProperties - unknow type");
                setError("Unknow type");
                return false;
        }

        boolean valid = false;
        switch (type){

            case ALFA_NUMERICO:
                valid = Nix_Utils.stringIsAlphanum(fValue);
                break;
            case ALFABETO_BR:
                valid = Nix_Utils.stringIsAlfabetoBR(fValue);
                break;
            case ANY:
                valid = true;
                break;
            case INTEGER:
                valid = Nix_Utils.stringIsInteger(fValue, false);
                break;
            case TEXTO_BR:
                valid = Nix_Utils.stringIsTextoBR(fValue);
                break;
            case CNPJ_NUM:
                valid = Nix_Utils.stringIsCnpj(fValue, true);
                break;
            case CNPJ_TEXT:
                valid = Nix_Utils.stringIsCnpj(fValue, false);
                break;
            case DATE_BR:
                // Bounds are compared only after the format test passes and at least one bound is
                // set; both are inclusive, since a date equal to minDate is not before it and one
                // equal to maxDate is not after it.
                valid = Nix_Utils.stringIsDateBR(fValue);
                if(valid && (minDate!=null || maxDate!=null)) {
                    Date d = Nix_Utils.stringToDateBR(fValue);
                    if (minDate !=null && d.before(minDate)) {
                        setError(R.string.nix_validator_error_dataMinima);
                        validOK = false;
                        return false;
                    }
                    if (maxDate !=null && d.after(maxDate)) {
                        setError(R.string.nix_validator_error_dataMaxima);
                        validOK = false;
                        return false;
                    }
                }
                break;
            case DATETIME_BR:
                valid = Nix_Utils.stringIsDateTimeBR(fValue);
                if(valid && (minDate!=null || maxDate!=null)) {
                    Date d = Nix_Utils.stringToDateTimeBR(fValue);
                    if (minDate !=null && d.before(minDate)) {
                        setError(R.string.nix_validator_error_dataMinima);
                        validOK = false;
                        return false;
                    }
                    if (maxDate !=null && d.after(maxDate)) {
                        setError(R.string.nix_validator_error_dataMaxima);
                        validOK = false;
                        return false;
                    }
                }
                break;
            case DATETIME_MIN_BR:
                valid = Nix_Utils.stringIsDateTimeMinBR(fValue);
                if(valid && (minDate!=null || maxDate!=null)) {
                    // The minute-precision text gets ":00" appended so it can go through the same
                    // parser as DATETIME_BR.
                    Date d = Nix_Utils.stringToDateTimeBR(fValue+":00");
                    if (minDate !=null && d.before(minDate)) {
                        setError(R.string.nix_validator_error_dataMinima);
                        validOK = false;
                        return false;
                    }
                    if (maxDate !=null && d.after(maxDate)) {
                        setError(R.string.nix_validator_error_dataMaxima);
                        validOK = false;
                        return false;
                    }
                }
                break;
            case CPF_NUM:
                valid = Nix_Utils.stringIsCpf(fValue, true);
                break;
            case CPF_TEXT:
                valid = Nix_Utils.stringIsCpf(fValue, false);
                break;
            case CPF_CNPJ_NUM:
                // CPF is tried first and isCPF records which kind matched; when neither matches,
                // valid ends false and isCPF keeps its value from an earlier run.
                valid = Nix_Utils.stringIsCpf(fValue, true);
                if(valid) {
                    isCPF = true;
                    break;
                }
                valid = Nix_Utils.stringIsCnpj(fValue, true);
                if(valid) {
                    isCPF = false;
                    break;
                }
                break;
            case CPF_CNPJ_TEXT:
                valid = Nix_Utils.stringIsCpf(fValue, false);
                if(valid) {
                    isCPF = true;
                    break;
                }
                valid = Nix_Utils.stringIsCnpj(fValue, false);
                if(valid) {
                    isCPF = false;
                    break;
                }
                break;
            case CURRENCY_BR:
                valid = Nix_Utils.stringIsCurrencyBR(fValue);
                break;
            case FLOAT:
                // Reads the shared static separator, so changing floatSeparator affects every
                // FLOAT field at its next validation.
                valid = Nix_Utils.stringIsFloat(fValue, floatSeparator);
                break;
            case EMAIL:
                valid = Nix_Utils.stringIsEmail(fValue);
                break;
            case PHONE:
                valid = Nix_Utils.stringIsPhone(fValue);
                break;
            case PHONE_DDD:
                valid = Nix_Utils.stringIsPhoneDDD(fValue);
                break;
            case CEP:
                valid = Nix_Utils.stringIsCEP_BR(fValue);
                break;
            case PLACA_BR:
                valid = Nix_Utils.stringIsPlacaBR(fValue);
                break;
            default:
                Nlog.a("Nix_ValidateFieldProperties - unknow type");
                setError("Unknow type");
                return false;
        }

        // Every format failure gets the same generic message; length and date-bound failures
        // returned earlier with their own messages.
        if(!valid){
            setError(R.string.nix_validator_error_formatoInvalido);
        }
        validOK = valid;
        return valid;
    }

    //-----------------------------------------------//
    //Gets and Sets
    //-----------------------------------------------//

    public Object getField() {
        return field;
    }
    public void setField(Object field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public Nix_Validator.Nix_ValidatorType getType() {
        return type;
    }
    public void setType(Nix_Validator.Nix_ValidatorType type) {
        this.type = type;
    }

    public boolean isRequired() {
        return required;
    }
    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getMinLength() {
        return minLength;
    }
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public Date getMinDate() {
        return minDate;
    }
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public boolean isValidOK() {
        return validOK;
    }
    /**
     * Lets callers set the result without running validate; the listener reads this flag to decide
     * what to show.
     */
    public void setValidOK(boolean validOK) {
        this.validOK = validOK;
    }

    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }
    /**
     * Resolves a string resource id through the shared context at the moment of the call.
     */
    public void setError(int error) {
        this.error = Nix_Configs.getContext().getString(error);
    }

    public boolean isCPF(){
        return isCPF;
    }

    public void setCPF(boolean CPF) {
        isCPF = CPF;
    }

    /**
     * Target the default listener uses for the message when no TextInputLayout surrounds the
     * input.
     */
    public void setTextViewForError(TextView v){
        this.textViewForError = v;
    }

    /**
     * Looks the view up by id in the activity's layout; the result is null if the id isn't found
     * there.
     */
    public void setTextViewForError(Activity ac, int id){
        this.textViewForError = ac.findViewById(id);
    }

    public void setTextViewForError(View v, int id){
        this.textViewForError = v.findViewById(id);
    }

    public TextView getTextViewForError(){
        return textViewForError;
    }

    public View.OnFocusChangeListener getCustomFocusChangeListener() {
        return customFocusChangeListener;
    }

    public void setCustomFocusChangeListener(View.OnFocusChangeListener customFocusChangeListener) {
        this.customFocusChangeListener = customFocusChangeListener;
    }
}
