/*
 * Pairs a name with a typed value and an optional text form that toString returns in place of the
 * value's own text, plus a free integer tag.
 */
package com.zalrolin.nix.model;

/**
 * Classe usada para armazenar os pares de valores entre atributo e valor de uma nome.
 */
public class Nix_NameValuePair<T> {
    private String name;
    private T value;
    private String valueAsString; // Valor do T em String.

    /**
     * Public as well as reachable through its getter and setter; constructors without it leave it
     * 0.
     */
    public int customIdentifier;

    // Construtores.
    public Nix_NameValuePair() {
        this(null, null, null, 0);
    }

    public Nix_NameValuePair(String name, T value) {
        this(name, value, null, 0);
    }

    public Nix_NameValuePair(String name, T value, String valueAsString) {
        this(name, value, valueAsString, 0);
    }

    public Nix_NameValuePair(String name, T value, String valueAsString, int customIdentifier) {
        this.name = name;
        this.value = value;
        this.valueAsString = valueAsString;
        this.customIdentifier = customIdentifier;
    }

    // Metodo ToString
    @Override
    public String toString() {
        return getValueAsString();
    }

    // GET's & SET's
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returned as Object, not T, so callers cast.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Leaves valueAsString untouched, so an earlier text keeps being returned instead of the new
     * value's.
     */
    public void setValue(T value) {
        this.value = value;
    }

    public void setValue(T value, String valueAsString) {
        this.value = value;
        this.valueAsString = valueAsString;
    }

    public String getValueAsString() {
        // Stored text wins when non-null: value 42 with no text gives "42", text "forty-two" gives
        // that, and both null gives "null".
        return valueAsString != null ? valueAsString : String.valueOf(value);
    }

    public void setValueAsString(String valueAsString) {
        this.valueAsString = valueAsString;
    }

    public int getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(int customIdentifier) {
        this.customIdentifier = customIdentifier;
    }
}
