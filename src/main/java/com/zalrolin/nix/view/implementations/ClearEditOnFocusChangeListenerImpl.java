/*
 * Clears an EditText's text whenever it gains focus, using one shared listener instance that can
 * be set on any number of views; losing focus leaves the text as it is.
 */
package com.zalrolin.nix.view.implementations;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

public class ClearEditOnFocusChangeListenerImpl implements View.OnFocusChangeListener {

    private static ClearEditOnFocusChangeListenerImpl singleton;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ClearEditOnFocusChangeListenerImpl getInstance() {
        if(singleton==null){
            singleton = new ClearEditOnFocusChangeListenerImpl();
        }
        return singleton;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            if(v instanceof EditText){
                ((EditText) v).setText("");
            } else if(v instanceof TextInputEditText){
                ((TextInputEditText)v).setText("");
            }
        }
    }

}
