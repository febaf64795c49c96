/*
 * Picks one of three format strings by count and fills it with that count through String.format in
 * the stored locale.
 */
package com.zalrolin.nix.locale;

import java.util.Locale;

public class Nix_IntegerUnitFormatter {

    private String singular_format;
    private String plural_format;
    /**
     * Used only for a count of exactly zero.
     */
    private String zero_format;
    private Locale locale;

    public Nix_IntegerUnitFormatter(String singular_format, String plural_format, String zero_format, Locale locale) {
        this.singular_format = singular_format;
        this.plural_format = plural_format;
        this.zero_format = zero_format;
        this.locale = locale;
    }

    public String getSingular_format() {
        return singular_format;
    }

    public void setSingular_format(String singular_format) {
        this.singular_format = singular_format;
    }

    public String getPlural_format() {
        return plural_format;
    }

    public void setPlural_format(String plural_format) {
        this.plural_format = plural_format;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Counts above one use the plural format, zero uses the zero format, and every other value, 1
     * and negatives included, uses the singular format; each format must accept an int argument,
     * e.g. "%d days".
     */
    public String format(int count) {
        if (count > 1) {
            return String.format(locale, plural_format, count);
        } else if (count == 0) {
            return String.format(locale, zero_format, count);
        } else {
            return String.format(locale, singular_format, count);
        }
    }

}
