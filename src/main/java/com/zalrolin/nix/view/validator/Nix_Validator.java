/*
 * Collects form inputs as Nix_ValidatorField entries, each with a type, a display name and length
 * or date bounds, and validates them in insertion order. The addField and addDateField overloads
 * all lead to two full versions, which reuse an entry already registered for the same input
 * object, so a repeated call reconfigures it instead of duplicating it. validate runs each field's
 * own check and hands every result to a Nix_ValidatorListener, which shows errors, focuses the
 * first invalid input and can stop the loop. Unless turned off in the constructor, a default
 * listener also re-validates text inputs when they lose focus.
 */
package com.zalrolin.nix.view.validator;

import android.widget.EditText;

import com.zalrolin.nix.Nix_Configs;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.view.Nix_ViewUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Nix_Validator {

    public enum Nix_ValidatorType {
        ALFA_NUMERICO, ALFABETO_BR, ANY, INTEGER, TEXTO_BR,
        CNPJ_NUM, CNPJ_TEXT,
        CPF_NUM, CPF_TEXT, CPF_CNPJ_NUM, CPF_CNPJ_TEXT,
        CURRENCY_BR, FLOAT, EMAIL,
        DATE_BR, DATETIME_BR, DATETIME_MIN_BR, PHONE, PHONE_DDD,
        CEP, PLACA_BR
    }

    /**
     * Kept in registration order, which is the order validate checks fields and picks the first
     * invalid one.
     */
    private List<Nix_ValidatorField> filterList = new ArrayList();

    /**
     * When false, fields get no focus listener and validate() runs without a listener, so results
     * are only stored on each field.
     */
    private boolean addDefaultListener = true;
    /**
     * Created for every validator, even when addDefaultListener is false; it holds this validator
     * so it can look up fields by view.
     */
    private Nix_ValidatorListenerTextInputImpl defaultListener = new Nix_ValidatorListenerTextInputImpl(this);

    public Nix_Validator(){
    }

    /**
     *
     * @param addDefaultListener pode adicionar foco changed listeners para avisar todos os campos adicionados
     */
    public Nix_Validator(boolean addDefaultListener){
        this();
        this.addDefaultListener = addDefaultListener;
    }

    public boolean validate(){
        if(addDefaultListener) {
            return validate(defaultListener);
        }
        return validate(null);
    }

    public boolean validate(Nix_ValidatorListener listener){
        boolean allValid = true;
        //o foco vai para o primeiro campo invalido
        boolean focusFirst = true;
        for(Nix_ValidatorField f : filterList) {
            // f.validate() sits to the left of && so each field is still checked after an earlier
            // failure.
            allValid = f.validate() && allValid;

            // A false return ends the loop, and the fields after this one keep the state of their
            // previous validation.
            if(listener!=null && !listener.onAfterValidateShouldContinueValidation(this, f, focusFirst)){
                break;
            }
            // focusFirst stays true until the first invalid field has reached the listener: with A
            // valid, B invalid and C invalid, the listener sees true, true, false, and the method
            // returns false.
            focusFirst = allValid;
        }
        return allValid;
    }

    /**
     * adiciona um validator field constando sua o name de seu label
     */
    public Nix_ValidatorField addField(Object field, String name, Nix_ValidatorType type, boolean required){
        // Uses the defaults of the full overload: no minimum length and at most 1000 characters.
        return addField(field, name, type, required, 0, 1000);
    }

    /**
     * adiciona um validator field constando sua o name de seu label
     */
    public Nix_ValidatorField addField(Object field, Nix_ValidatorType type, boolean required){
        return addField(field, null, type, required, 0, 1000);
    }

    /**
     * name is a string resource id, resolved through the shared context before delegating.
     */
    public Nix_ValidatorField addField(Object field, int name, Nix_ValidatorType type, boolean required, int minLenght, int maxLenght){
        return addField(field, Nix_Configs.getContext().getString(name), type, required, minLenght, maxLenght);
    }

    public Nix_ValidatorField addField(Object field, Nix_ValidatorType type, boolean required, int minLenght, int maxLenght){
        return addField(field, null, type, required, minLenght, maxLenght);
    }

    public Nix_ValidatorField addField(Object field, String name, Nix_ValidatorType type, boolean required, int minLenght, int maxLenght){
        // Lookup is by object identity, so an input registered twice keeps one entry, and its
        // settings are overwritten below.
        Nix_ValidatorField f = getForField(field);
        boolean isNew = false;
        if(f==null){
            f = new Nix_ValidatorField();
            isNew = true;
        }
        f.setField(field);

        // With no name given, the hint becomes the label; TextInputEditText is checked first
        // because it is also an EditText, and for it the hint is read from the enclosing
        // TextInputLayout when one is found.
        if(Nix_Utils.stringIsEmpty(name)) {
            if (field instanceof TextInputEditText) {
                TextInputLayout lay = Nix_ViewUtils.getTextLayoutFromEditText((TextInputEditText)field);
                if(lay!=null) {
                    name = String.valueOf(lay.getHint());
                }
            } else if(field instanceof EditText){
                name = String.valueOf(((EditText) field).getHint());
            }

            if(Nix_Utils.stringIsEmpty(name)){
                name = "no-name";
            }
        }
        f.setType(type);
        f.setName(name);
        f.setRequired(required);
        f.setMinLength(minLenght);
        f.setMaxLength(maxLenght);
        // Only new entries are appended, which also attaches the default focus listener just once
        // per input.
        if(isNew){
            addField(f);
        }
        return f;
    }

    public Nix_ValidatorField addField(Object field,int name, Nix_ValidatorType type, boolean required){
        return addField(field, Nix_Configs.getContext().getString(name), type, required, 0, 1000);
    }

    public Nix_ValidatorField addDateField(Object field, String name, Nix_ValidatorType type, boolean required ){
        return addDateField(field, name, type, required, null, null);
    }

    public Nix_ValidatorField addDateField(Object field, String name, Nix_ValidatorType type, boolean required, Date minDate ){
        return addDateField(field, name, type, required, minDate, null);
    }

    public Nix_ValidatorField addDateField(Object field,int name, Nix_ValidatorType type, boolean required, Date minDate ){
        return addDateField(field, Nix_Configs.getContext().getString(name), type, required, minDate);
    }

    /**
     * Unlike addField, the name is stored as given and may stay null, and length bounds keep their
     * current values, 0 and 1000 for a new entry.
     */
    public Nix_ValidatorField addDateField(Object field, String name, Nix_ValidatorType type, boolean required, Date minDate, Date maxDate ){
        Nix_ValidatorField f = getForField(field);
        boolean isNew = false;
        if(f==null){
            f = new Nix_ValidatorField();
            isNew = true;
        }
        f.setField(field);
        f.setType(type);
        f.setName(name);
        f.setRequired(required);
        f.setMinDate(minDate);
        f.setMaxDate(maxDate);
        if(isNew){
            addField(f);
        }
        return f;
    }

    public Nix_ValidatorField addDateField(Object field,int name, Nix_ValidatorType type, boolean required, Date minDate, Date maxDate ){
        return addDateField(field, Nix_Configs.getContext().getString(name), type, required, minDate, maxDate);
    }


    /**
     * Appends without checking for an existing entry for the same input; the overloads above call
     * getForField first to avoid duplicates.
     */
    public Nix_ValidatorField addField(Nix_ValidatorField f){
        filterList.add(f);
        if(addDefaultListener) {
            defaultListener.addOnFocusChangeListenerToField(f);
        }
        return f;
    }

    /**
     * Returns null for a null input or when nothing was registered with that exact object; equal
     * but distinct objects don't match.
     */
    public Nix_ValidatorField getForField(Object field){
        if(field ==null){
            return null;
        }
        for(Nix_ValidatorField f : filterList){
            if(f.getField()== field){
                return f;
            }
        }
        return null;
    }



    //-----------------------------------------------//

    public interface Nix_ValidatorListener{
        /**
         * Called after each field's validate; isFocusField is true for fields up to and including
         * the first invalid one, and returning false stops Nix_Validator.validate from checking
         * the rest.
         */
        boolean onAfterValidateShouldContinueValidation(Nix_Validator v, Nix_ValidatorField field, boolean isFocusField);
    }

}
