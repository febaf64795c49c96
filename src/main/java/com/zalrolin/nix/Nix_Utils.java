/*
 * Static helpers that validate and reformat text in Brazilian conventions: CPF and CNPJ numbers,
 * CEP postal codes, vehicle plates, phone numbers, dd/MM/yyyy dates and comma-decimal currency. It
 * also holds URL, date-arithmetic, list and random-string utilities. Most validators are anchored
 * regular expressions, with checksum arithmetic added for CPF and CNPJ and a strict
 * SimpleDateFormat parse for dates. The formatters usually strip every non-digit first, then test
 * the digit count or call a validator, and otherwise return the input unchanged. Shared state is
 * one static Random for the random-string methods and one DecimalFormat that the currency methods
 * build on first use.
 */
package com.zalrolin.nix;

import com.zalrolin.nix.locale.Nix_LocaleHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Nix_Utils
{
    /**
     * Placeholder that dateToStringBR and dateTimeToStringBR return when the date is null or
     * formatting throws.
     */
    public static final String        STRING_NOT_APPLICABLE      = "-NA-";
    public static final String        RANDOM_NUMERICSTRING_CHARS = "0123456789";
    public static final String        RANDOM_HEXASTRING_CHARS    = "abcdef0123456789";
    @Deprecated
    public static final String        randomHexStringChars       = "abcdef0123456789";
    public static final String        RANDOM_STRING_CHARS        = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    @Deprecated
    public static final String        randomStringChars          = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Null until the first currency call; getCurrencyFormatInstanceBR then builds it and reuses it
     * on every later call.
     */
    private static DecimalFormat      currencyFormatBR;
    /**
     * Single generator shared by every randomString call; its draws pick each character index.
     */
    private static Random             random                     = new Random();


    /**
     * Trims the text, then returns it untouched when it fits within length plus biggerGap
     * characters; otherwise it cuts at a nearby space and appends an ellipsis. The loop alternates
     * probes at length + i and length - i, widening by one each round, and the first space found
     * becomes the cut index, so the space itself is dropped. Example: "hello world foo bar" with
     * length 5 and gap 5 is 19 > 10 characters; probe 4 is 'o', probe 6 is 'w', then probe 5 is a
     * space, giving "hello…". With no space in range, the cut falls exactly at length.
     */
    public static String stringTruncateWordAroundLength(String str, int length, int biggerGap) {
        str = str.trim();
        if (str.length() <= length + biggerGap) {
            return str;
        }
        // look for a space around the cut position, first after it, then before it
        int last = length;
        for (int i = -1; i < biggerGap; i++) {
            int first = length + i;
            if (first + 1 < str.length() && str.substring(first, first + 1).equals(" ")) {
                last = length + i;
                break;
            }
            first = length - i;
            if (first >= 0 && str.substring(first, first + 1).equals(" ")) {
                last = length - i;
                break;
            }
        }
        return str.substring(0, last) + "…";
    }

    /**
     * Default gap of 5 characters on either side of the cut point.
     */
    public static String stringTruncateWordAroundLength(String str, int length) {
        return stringTruncateWordAroundLength(str, length, 5);
    }

    /**
     * Keeps only digit characters, which is the first step of most formatters and validators
     * below; "123.456-78" becomes "12345678".
     */
    public static String stringRemoveNonNumeric(String str) {
        return str.replaceAll("[^\\d]", "");
    }

    /**
     * Null and "" both count as empty; a string of spaces does not.
     */
    public static boolean stringIsEmpty(final String str) {
        if (str == null) {
            return true;
        }
        return (str.length() == 0);
    }

    /**
     * True when the string is null or shorter than size, and false once it reaches size: "abc"
     * with size 3 gives false, "ab" gives true.
     */
    public static boolean stringCheckSize(final String str, int size) {
        if (str == null) {
            return true;
        }
        return (str.length() >= size ? false : true);
    }

    public static String stringForceDotSeparator(final String s) {
        return s.replace(',', '.');
    }

    public static String stringForceCommaSeparator(final String s) {
        return s.replace('.', ',');
    }

    public static String stringDoubleForceDotSeparator(double value) {
        return stringDoubleForceSeparator(value, ',', '.');
    }

    public static String stringDoubleForceCommaSeparator(double value) {
        return stringDoubleForceSeparator(value, '.', ',');
    }

    /**
     * String.valueOf on a double always writes a dot as the decimal separator and may use exponent
     * form such as 1.0E10. So only the dot-to-comma direction changes anything in practice, and
     * every occurrence of from is replaced.
     */
    public static String stringDoubleForceSeparator(double value, char from, char to) {
        return String.valueOf(value).replace(from, to);
    }

    public static String stringFloatForceDotSeparator(float value) {
        return stringFloatForceSeparator(value, ',', '.');
    }

    public static String stringFloatForceCommaSeparator(float value) {
        return stringFloatForceSeparator(value, '.', ',');
    }

    /**
     * Same as the double version; 2.5f prints as "2.5" and becomes "2,5" through the comma
     * variant.
     */
    public static String stringFloatForceSeparator(float value, char from, char to) {
        return String.valueOf(value).replace(from, to);
    }

    public static String stringReversed(String str) {
        return new StringBuilder(str).reverse().toString();
    }

    public static String randomString(int length) {
        return randomString(length, null);
    }

    /**
     * Builds length characters, each picked uniformly from charsToUse by the shared Random; null
     * selects RANDOM_STRING_CHARS. A length of 0 or less yields "", and an empty charsToUse with a
     * positive length makes nextInt(0) throw IllegalArgumentException.
     */
    public static String randomString(int length, String charsToUse) {
        StringBuilder result = new StringBuilder();
        //
        String chars = charsToUse;
        if (chars == null) {
            chars = RANDOM_STRING_CHARS;
        }
        //
        char c;
        for (int i = 0; i < length; i++) {
            c = chars.charAt(random.nextInt(chars.length()));
            result.append(c);
        }
        return result.toString();
    }

    public static String randomHexaString(int length) {
        return randomString(length, RANDOM_HEXASTRING_CHARS);
    }

    public static String randomNumericString(int length) {
        return randomString(length, RANDOM_NUMERICSTRING_CHARS);
    }

    /**
     * Appends str once per count of times; zero or negative counts give "", and a null Integer
     * throws on unboxing in the loop test.
     */
    public static String stringRepeat(String str, Integer times) {
        StringBuilder sb = new StringBuilder();
        while (times > 0) {
            times--;
            sb.append(str);
        }
        return sb.toString();
    }

    @Deprecated
    public static String padLeft(String str, final String pad, final Integer length) {
        return stringPadLeft(str, pad, length);
    }

    /**
     * Prepends pad once per missing character, so the result reaches exactly length only when pad
     * is one character. ("7", "0", 3) gives "007", but ("7", "ab", 3) gives "abab7". Strings
     * already at or over length are returned as they are.
     */
    public static String stringPadLeft(String str, final String pad, final Integer length) {
        if (str.length() < length) {
            str = stringRepeat(pad, length - str.length()) + str;
        }
        return str;
    }

    @Deprecated
    public static String padRight(String str, final String pad, final Integer length) {
        return stringPadRight(str, pad, length);
    }

    /**
     * Mirror of stringPadLeft that appends on the right, with the same one-character-pad
     * behaviour.
     */
    public static String stringPadRight(String str, final String pad, final Integer length) {
        if (str.length() < length) {
            str = str + stringRepeat(pad, length - str.length());
        }
        return str;
    }

    @Deprecated
    public static boolean isInteger(final String str, boolean onlyPositives) {
        return stringIsInteger(str, onlyPositives);
    }

    /**
     * String.matches requires the whole string to match, so the anchors are redundant; neither
     * branch accepts a plus sign, spaces or an empty string.
     */
    public static boolean stringIsInteger(final String str, boolean onlyPositives) {
        if (onlyPositives) {
            return (str.matches("^[0-9]+$"));// inteiros positivos e com zero.
        }
        else {
            return (str.matches("^-{0,1}[0-9]+$"));// inteiros positivos, negativos e com zero.
        }
    }

    /**
     * Falls back on replace for both null and "", unlike stringIfNull below.
     */
    public static String stringIfNullOrEmpty(String value, String replace) {
        if (Nix_Utils.stringIsEmpty(value)) {
            return replace;
        }
        return value;
    }

    @Deprecated
    public static boolean isFloat(final String str) {
        return stringIsFloat(str, ",");
    }

    @Deprecated
    public static boolean isFloat(final String str, final String separator) {
        return stringIsFloat(str, separator);
    }

    /**
     * The separator is spliced into the regex after a backslash, so a single punctuation character
     * is matched literally. Because matches needs a full match, the pattern accepts either digits,
     * separator, digits or plain digits. With "," both "12,5" and "12" pass, while "-1,5", ",5"
     * and "12," fail.
     */
    public static boolean stringIsFloat(final String str, final String separator) {
        return (str.matches("^([0-9]+\\" + separator + "[0-9]+)|([0-9]+)$"));
    }

    /**
     * Accepts letters, including the Portuguese accented vowels and cedilla, plus spaces; digits
     * and punctuation fail.
     */
    public static boolean stringIsAlfabetoBR(final String str) {
        return (str.matches("^[a-zA-ZàäáâãÀÄÁÂÃèëéêÈËÉÊìïíîÌÏÍÎòöóôõÒÖÓÔÕùüúûÙÜÚÛçÇ ]+$"));
    }

    public static boolean stringIsAlphanum(final String str) {
        return (str.matches("^[a-zA-Z0-9]+$"));
    }

    public static boolean stringIsCpf(final String value) {
        return stringIsCpf(value, true);
    }

    /**
     * The shape check runs first, so the digit arithmetic below can assume exactly 11 digits after
     * the mask is stripped.
     */
    public static boolean stringIsCpf(final String cpf, boolean unformattedOnly) {
        String patternCheck1;
        if (unformattedOnly) { // 11 dígitos, inclui zeros à esquerda. ex: 12345678909
            patternCheck1 = "^[0-9]{11}$";
        }
        else {// 123.456.789-09
            patternCheck1 = "^[0-9]{3}\\.[0-9]{3}\\.[0-9]{3}\\-[0-9]{2}$";
        }
        if (!cpf.matches(patternCheck1)) {
            return false;
        }
        String cpfLimpo = stringRemoveNonNumeric(cpf);
        // Strings made of one repeated digit are rejected here because they satisfy the checksum.
        // Eleven 1s give a weighted sum of 54, and 540 % 11 = 1 matches the check digit.
        if (cpfLimpo.equals("00000000000") || cpfLimpo.equals("11111111111") || cpfLimpo.equals("22222222222") || cpfLimpo.equals("33333333333") || cpfLimpo.equals("44444444444") || cpfLimpo.equals("55555555555") || cpfLimpo.equals("66666666666") || cpfLimpo.equals("77777777777") || cpfLimpo.equals("88888888888") || cpfLimpo.equals("99999999999") || cpfLimpo.equals("00000000000")) {
            return false;
        }
        int nDigResult;
        int sm;
        int r;
        // Two passes. With nCount 9, the first nine digits are weighted 10 down to 2 and the
        // result is checked against index 9; with nCount 10, the first ten are weighted 11 down to
        // 2 and checked against index 10. For 12345678909 the first sum is 210, and 2100 % 11 = 10
        // maps to 0, matching index 9. The second sum is 255, and 2550 % 11 = 9 matches the last
        // digit.
        for (int nCount = 9; nCount < 11; nCount++) {
            sm = 0;
            int i = 0;
            for (i = 0; i < nCount; i++) {
                r = Integer.parseInt(cpfLimpo.substring(i, i + 1)) * ((nCount + 1) - i);
                sm = sm + r;
            }
            // Precedence makes this (10 * sm) % 11; a remainder of 10 cannot be a single digit, so
            // it counts as 0.
            r = 10 * sm % 11;
            if (r == 10) {
                r = 0;
            }
            // After the inner loop i equals nCount, so this reads the check digit right after the
            // weighted ones.
            nDigResult = Integer.parseInt(cpfLimpo.substring(i, i + 1));
            if (nDigResult != r) {
                return false;
            }

        }
        return true;
    }

    public static boolean stringIsCnpj(final String value) {
        return stringIsCnpj(value, true);
    }

    /**
     * Single-character substring; a position outside the string throws
     * StringIndexOutOfBoundsException.
     */
    public static String stringAt(String str, int position) {
        return str.substring(position, position + 1);
    }

    public static String stringAt(String str, int position, int length) {
        return str.substring(position, position + length);
    }

    /**
     * Validates the 14-digit form or the masked form, then checks the two trailing check digits
     * with the mod 11 rule and the fixed weight tables.
     */
    public static boolean stringIsCnpj(final String value, boolean unformattedOnly) {
        String patternCheck1;
        if (unformattedOnly) {
            // 99999999999999
            patternCheck1 = "^[0-9]{14}$";
        }
        else {
            // 11.111.111/1111-11
            patternCheck1 = "^[0-9]{2}\\.[0-9]{3}\\.[0-9]{3}\\/[0-9]{4}\\-[0-9]{2}$";
        }
        //
        if (!value.matches(patternCheck1)) {
            return false;
        }
        String cnpj = stringRemoveNonNumeric(value);
        //
        int size = 14;
        // Weights for the first check digit over digits 0 to 11. The second table adds a leading 6
        // so it covers digits 0 to 12, including the first check digit.
        int[] multiplicadores1 = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
        int[] multiplicadores2 = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
        //
        int digUtil = Integer.parseInt(stringAt(cnpj, size - 2));
        //
        int result = 0;
        for (int i = 0; i < size - 2; i++) {
            int digito = Integer.parseInt(stringAt(cnpj, i));
            result = result + (digito * multiplicadores1[i]);
        }
        // Remainders 0 and 1 map to digit 0, and any other remainder maps to 11 minus the
        // remainder. A weighted sum of 102 gives 102 % 11 = 3, so the digit must be 8.
        int digVerificador = result % 11;
        if (digVerificador < 2) {
            digVerificador = 0;
        }
        else {
            digVerificador = 11 - digVerificador;
        }
        if (digUtil != digVerificador) {
            return false;
        }
        //
        digUtil = Integer.parseInt(stringAt(cnpj, size - 1));
        //
        result = 0;
        for (int i = 0; i < size - 1; i++) {
            int digito = Integer.parseInt(stringAt(cnpj, i));
            result = result + (digito * multiplicadores2[i]);
        }
        // Same rule for the second digit; a sum of 120 leaves remainder 10 and requires digit 1.
        digVerificador = result % 11;
        if (digVerificador < 2) {
            digVerificador = 0;
        }
        else {
            digVerificador = 11 - digVerificador;
        }
        if (digUtil != digVerificador) {
            return false;
        }
        return true;
    }

    public static boolean stringIsCpfCnpj(final String value) {
        return stringIsCpfCnpj(value, true);
    }

    /**
     * The CNPJ and CPF patterns require 14 and 11 digits, so at most one check can pass for a
     * given string; the order only decides which check runs first.
     */
    public static boolean stringIsCpfCnpj(final String value, boolean unformattedOnly) {
        if (stringIsCnpj(value, unformattedOnly)) {
            return true;
        }
        if (stringIsCpf(value, unformattedOnly)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts "78000-000" or "78000000". The dotted form "78.000-000" fails here and is handled
     * only by stringFormatToCEP_BR, which strips it to digits first.
     */
    public static boolean stringIsCEP_BR(final String value) {
        return (value.matches("^[0-9]{5}\\-[0-9]{3}$") || value.matches("^[0-9]{8}$"));
    }

    /**
     * Accepts letters, digits and a fixed punctuation set that includes line breaks; any other
     * character, such as a tab, fails the whole string.
     */
    public static boolean stringIsTextoBR(final String str) {
        return (str.matches("^([a-zA-ZàäáâãÀÄÁÂÃèëéêÈËÉÊìïíîÌÏÍÎòöóôõÒÖÓÔÕùüúûÙÜÚÛçÇ ]|[0-9]|[!\\?/\\.\\,\\+\\-\\(\\)\\[\\]\\{\\}\\*&_<>ºª°\\r\\n\\$%#@\"'\\\\:;=])+$"));
    }

    @Deprecated
    public static boolean isEmail(final String str) {
        return stringIsEmail(str);
    }

    /**
     * No anchors are needed because matches covers the whole string. The local part is 1 to 60
     * letters, digits, dots, underscores or hyphens, followed by one domain label and up to 60
     * more dotted labels, so "a@b" passes with no dot.
     */
    public static boolean stringIsEmail(final String str) {
        return (str.matches("[a-zA-Z0-9\\._-]{1,60}@[a-zA-Z0-9_-]{1,60}(\\.[a-zA-Z0-9_-]{1,60}){0,60}"));
    }

    /**
     * Accepts three letters, a hyphen and four digits, or any seven letters and digits in any
     * order, so both "ABC1234" and "ABC1D23" pass.
     */
    public static boolean stringIsPlacaBR(final String str) {
        if (str.matches("^[a-zA-Z]{3}\\-[0-9]{4}$")) {
            return true;
        }
        if (str.matches("^[a-zA-Z0-9]{7}$")) {
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean isTelefone(final String str) {
        return stringIsPhone(str);
    }

    /**
     * The string passes on the first pattern it fully matches; the bare-digit pattern accepts
     * anything from 3 to 7 digits.
     */
    public static boolean stringIsPhone(final String str) {
        String[] patterns = { "^[0-9]{4}\\-[0-9]{4,5}$", // 9999-9999
                "^[0-9]{3,7}$", // 2999999
                "^[0-9]{4,5}\\-[0-9]{4}$", // 4099-9999 / 23999-9999
                "^\\(0{0,1}[0-9]{2}\\) [0-9]{4,5}\\-[0-9]{4}$", "^[0-9]{4} [0-9]{3} [0-9]{4}$", "^\\+[0-9]{2,3} [0-9]{2} [0-9]{4,5}-[0-9]{4}$", // +55 11 99999-9999 ou +353 61 9999-9999
        };
        for (String pattern : patterns) {
            if (str.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Narrower than stringIsPhone: only the forms that carry an area code, optionally with a
     * country code, pass.
     */
    public static boolean stringIsPhoneDDD(final String str) {
        String[] patterns = { "^\\(0{0,1}[0-9]{2}\\) [0-9]{4,5}\\-[0-9]{4}$", // (11) 99999-9999 ou (011) 9999-9999
                "^[0-9]{4} [0-9]{3} [0-9]{4}$", // 0000 999 9999
                "^\\+[0-9]{2,3} [0-9]{2} [0-9]{4,5}-[0-9]{4}$", // +55 11 99999-9999 ou +353 61 9999-9999
        };
        for (String pattern : patterns) {
            if (str.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The regex fixes the shape before stringToDateBR runs, because the parse alone would accept
     * trailing text after a valid date. The strict parse then rejects impossible values such as
     * month 13 or day 31 in a 30-day month.
     */
    public static boolean stringIsDateBR(final String str) {
        if (Nix_Utils.stringIsEmpty(str)) {
            return false;
        }
        if (str.matches("^[0-9]{2}/[0-9]{2}/[0-9]{4}$")) {
            if (stringToDateBR(str) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean stringIsDateTimeBR(final String str) {
        if (Nix_Utils.stringIsEmpty(str)) {
            return false;
        }
        if (str.matches("^[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2}$")) {
            if (stringToDateTimeBR(str) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends zero seconds so that "dd/MM/yyyy HH:mm" is checked by the seconds-precision
     * validator.
     */
    public static boolean stringIsDateTimeMinBR(final String str) {
        if (Nix_Utils.stringIsEmpty(str)) {
            return false;
        }
        return stringIsDateTimeBR(str + ":00");
    }

    /**
     * Builds the cached formatter on the first call with a comma decimal separator, dot grouping
     * every three digits and always two decimals. 1234.5 formats as "1.234,50"; because the
     * pattern's integer part is "#", 0.5 formats as ",50".
     */
    private static DecimalFormat getCurrencyFormatInstanceBR() {
        if (currencyFormatBR == null) {
            currencyFormatBR = new DecimalFormat("#.00");

            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');

            currencyFormatBR.setDecimalFormatSymbols(symbols);
            currencyFormatBR.setGroupingSize(3);
            currencyFormatBR.setGroupingUsed(true);
            currencyFormatBR.setDecimalSeparatorAlwaysShown(true);
        }
        return currencyFormatBR;
    }

    /**
     * DecimalFormat.parse(String) only needs the leading text to be a number, so "12,50" and also
     * "12abc" return true; only text that cannot start a number reaches the catch.
     */
    public static boolean stringIsCurrencyBR(String str) {
        if (str == null) {
            return false;
        }
        try {
            getCurrencyFormatInstanceBR().parse(str);
        } catch (ParseException e) {
            Nlog.ex("isCurrency format error", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * For example, "1234" becomes "1.234,00" and "10,5" becomes "10,50". Anything else, such as
     * "-1,5" or "1.234,5", comes back unchanged.
     */
    public static String stringFormatToCurrencyBR(String valor) {
        if (valor == null) {
            return null;
        }
        // The integer check runs first because it also accepts a leading minus. The comma is
        // swapped for a dot because Double.parseDouble only reads a dot.
        if (Nix_Utils.stringIsInteger(valor, false)) {
            return getCurrencyFormatInstanceBR().format(Double.parseDouble(valor));
        }
        if (Nix_Utils.stringIsFloat(valor, ",")) {
            return getCurrencyFormatInstanceBR().format(Double.parseDouble(valor.replace(',', '.')));
        }
        return valor;
    }

    /**
     * Inserts the hyphen only for three letters followed by four digits, turning "ABC1234" into
     * "ABC-1234"; other seven-character plates pass through unchanged.
     */
    public static String stringFormatToPlacaBR(String value) {
        if (value.matches("^[a-zA-Z]{3}[0-9]{4}$")) {
            return value.substring(0, 3) + "-" + value.substring(3);
        }
        return value;
    }

    @Deprecated
    public static String capitalizeFirstChar(final String s) {
        return stringCapitalizeFirstChar(s);
    }

    /**
     * Upper-cases only the first character, using the default locale; null and "" are returned as
     * given.
     */
    public static String stringCapitalizeFirstChar(final String s) {
        if (s == null) {
            return s;
        }
        return s.length() > 0 ? s.substring(0, 1).toUpperCase() + s.substring(1) : s;
    }

    /**
     * Splits any input with exactly eight digits as 2/2/4 without checking the values, so
     * "12345678" becomes "12/34/5678"; any other digit count returns the original value.
     */
    public static String stringFormatToDateBR(String value) {
        if (Nix_Utils.stringIsEmpty(value)) {
            return value;
        }
        String digits = stringRemoveNonNumeric(value);
        if (digits.matches("^[0-9]{8}$")) {
            return digits.substring(0, 2) + "/" + digits.substring(2, 4) + "/" + digits.substring(4, 8);
        }
        return value;
    }

    /**
     * Same approach for 14 digits, split 2/2/4 for the date and 2:2:2 for the time.
     */
    public static String stringFormatToDateTimeBR(String value) {
        if (Nix_Utils.stringIsEmpty(value)) {
            return value;
        }
        String digits = stringRemoveNonNumeric(value);
        if (digits.matches("^[0-9]{14}$")) {
            return digits.substring(0, 2) + "/" + digits.substring(2, 4) + "/" + digits.substring(4, 8) + " " + digits.substring(8, 10) + ":" + digits.substring(10, 12) + ":" + digits.substring(12, 14);
        }
        return value;
    }

    /**
     * Same approach for 12 digits, formatted without seconds.
     */
    public static String stringFormatToDateTimeMinBR(String value) {
        if (Nix_Utils.stringIsEmpty(value)) {
            return value;
        }
        String digits = stringRemoveNonNumeric(value);
        if (digits.matches("^[0-9]{12}$")) {
            return digits.substring(0, 2) + "/" + digits.substring(2, 4) + "/" + digits.substring(4, 8) + " " + digits.substring(8, 10) + ":" + digits.substring(10, 12);
        }
        return value;
    }

    /**
     * Creates a new SimpleDateFormat per call and turns off leniency, so out-of-range fields fail
     * instead of rolling over. Any exception, including one from a null input, becomes a null
     * result, which stringIsDateBR treats as invalid.
     */
    public static Date stringToDateBR(String strDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            sdf.setLenient(false);
            return sdf.parse(strDate);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same contract as stringToDateBR, at seconds precision.
     */
    public static Date stringToDateTimeBR(String strDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setLenient(false);
            return sdf.parse(strDate);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Long timestampInMilis() {
        return System.currentTimeMillis(); // time in miliseconds
    }

    /**
     * Returns whole seconds, with the fraction dropped by integer division; URLWithNoCache uses
     * this value.
     */
    public static Long timestamp() {
        return System.currentTimeMillis() / 1000; // time in seconds
    }

    /**
     * Formats with the currency instance for the locale from Nix_LocaleHelper.localeForBrazil. In
     * the search regex the dollar is escaped; in the replacement "R\\$ " the escape stops $ being
     * read as a group reference. The result therefore gains a space after the symbol.
     */
    public static String floatToReais(float value) {
        return NumberFormat.getCurrencyInstance(Nix_LocaleHelper.localeForBrazil()).format(value).replaceFirst("R\\$", "R\\$ ");
    }

    public static String doubleToReais(double value) {
        return NumberFormat.getCurrencyInstance(Nix_LocaleHelper.localeForBrazil()).format(value).replaceFirst("R\\$", "R\\$ ");
    }

    /**
     * Trims the URL, then appends nocache with the current seconds. It adds "?nocache=" when there
     * is no query, no separator when the URL already ends in "?" or "&", and "&nocache="
     * otherwise. "path?a=1" becomes "path?a=1&nocache=" followed by the seconds.
     */
    public static String URLWithNoCache(String url) {
        url = url.trim();
        String addNocacheSnippet;
        if (!url.contains("?")) {
            addNocacheSnippet = "?nocache=" + timestamp();
        }
        else if (url.lastIndexOf("?") == url.length() - 1) {
            addNocacheSnippet = "nocache=" + timestamp();
        }
        else if (url.lastIndexOf("&") == url.length() - 1) {
            addNocacheSnippet = "nocache=" + timestamp();
        }
        else {
            addNocacheSnippet = "&nocache=" + timestamp();
        }
        return url + addNocacheSnippet;
    }

    /**
     * Takes the milliseconds since local midnight. The cast binds before the divisions, which
     * works because a day's 86,400,000 ms fits in an int. 10:30 gives 37,800,000 ms, then 37,800
     * s, then 630 minutes.
     */
    public static int dateTimeToMinutesOfDay(Date date) {
        Date beg = dateTimeToBeginningOfDay(date);
        long millis = date.getTime() - beg.getTime();
        return (int) millis / 1000 / 60;
    }

    /**
     * Same difference in whole seconds; 10:30:15 gives 37,815.
     */
    public static int dateTimeToSeccondsOfDay(Date date) {
        Date beg = dateTimeToBeginningOfDay(date);
        long millis = date.getTime() - beg.getTime();
        return (int) millis / 1000;
    }

    /**
     * Creates a fresh formatter per call in the default time zone; null yields
     * STRING_NOT_APPLICABLE instead of throwing.
     */
    public static String dateToStringBR(Date date) {
        if (date == null) {
            return STRING_NOT_APPLICABLE;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            return sdf.format(date);
        } catch (Exception e) {
            return STRING_NOT_APPLICABLE;
        }
    }

    public static String dateTimeToStringBR(Date date) {
        if (date == null) {
            return STRING_NOT_APPLICABLE;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            return sdf.format(date);
        } catch (Exception e) {
            return STRING_NOT_APPLICABLE;
        }
    }

    /**
     * Null means now. The time fields are zeroed through Calendar in the default time zone, so the
     * result depends on that zone.
     */
    public static Date dateTimeToBeginningOfDay(Date date) {
        if (date == null) {
            date = new Date();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    /**
     * Counterpart that sets 23:59:59.999 of the same local day.
     */
    public static Date dateTimeToEndOfDay(Date date) {
        if (date == null) {
            date = new Date();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 999);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        return cal.getTime();
    }

    /**
     * Calendar.getInstance starts at the current time, so a null startDate adds the seconds to
     * now; negative seconds move backward.
     */
    public static Date dateTimePlus(Date startDate, int seconds) {
        Calendar cal = Calendar.getInstance();
        if (startDate != null) {
            cal.setTime(startDate);
        }
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    public static Date datePlus(Date startDate, int days, int months, int years) {
        return dateTimePlus(startDate, 0, 0, 0, days, months, years);
    }

    /**
     * Adds the units one at a time from seconds up to years, and the order matters at month ends
     * because Calendar clamps the day. Starting on the 30th of a 31-day month that is followed by
     * a 28-day month, adding 1 day then 1 month lands on the 28th. Adding the month first would
     * give the 28th and then the 1st. Zero units are skipped, and a null start means now.
     */
    public static Date dateTimePlus(Date startDate, int seconds, int minutes, int hours, int days, int months, int years) {
        Calendar cal = Calendar.getInstance();
        if (startDate != null) {
            cal.setTime(startDate);
        }

        if (seconds != 0) {
            cal.add(Calendar.SECOND, seconds);
        }
        if (minutes != 0) {
            cal.add(Calendar.MINUTE, minutes);
        }
        if (hours != 0) {
            cal.add(Calendar.HOUR, hours);
        }
        if (days != 0) {
            cal.add(Calendar.DATE, days);
        }
        if (months != 0) {
            cal.add(Calendar.MONTH, months);
        }
        if (years != 0) {
            cal.add(Calendar.YEAR, years);
        }
        return cal.getTime();
    }

    public static boolean listIsEmpty(List<?> list) {
        if (list == null) {
            return true;
        }
        return list.isEmpty();
    }

    /**
     * An empty list also returns defaultSize rather than 0, so listSize on an empty list with
     * default -1 gives -1.
     */
    public static int listSize(List<?> list, int defaultSize) {
        if (listIsEmpty(list)) {
            return defaultSize;
        }
        return list.size();
    }

    /**
     * An index is valid only when 0 <= index < size; null or empty lists reject every index.
     */
    public static boolean listIndexInBounds(List<?> list, int index) {
        if (listIsEmpty(list)) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        return (list.size() > index);
    }

    /**
     * 125 minutes gives "02:05". Hours above 99 print without padding, so 6000 minutes gives
     * "100:00".
     */
    public static String integerMinutesToTime(int totalMinutes) {
        int horas, minutos;
        horas = totalMinutes / 60;
        minutos = totalMinutes % 60;
        if (horas <= 99) {
            return String.format("%02d:%02d", horas, minutos);
        }
        return String.format("%d:%02d", horas, minutos);
    }

    /**
     * Seconds are taken off first, then the remaining whole minutes are split into hours and
     * minutes. 3725 gives 5 s and 62 min, so "01:02:05".
     */
    public static String integerSeccondsToTime(int totalSegundos) {
        int horas, minutos, segundos;
        segundos = totalSegundos % 60;
        minutos = (totalSegundos - segundos) / 60;
        horas = minutos / 60;
        minutos = minutos % 60;
        if (horas <= 99) {
            return String.format("%02d:%02d:%02d", horas, minutos, segundos);
        }
        return String.format("%d:%02d:%02d", horas, minutos, segundos);
    }

    @Deprecated
    public static boolean intIsNullOrZero(Integer value) {
        return integerIsNullOrZero(value);
    }

    /**
     * Null and 0 both return true.
     */
    public static boolean integerIsNullOrZero(Integer value) {
        if (value == null) {
            return true;
        }
        return (value == 0);
    }

    public static boolean longIsNullOrZero(Long value) {
        if (value == null) {
            return true;
        }
        return (value == 0L);
    }

    /**
     * URLs containing "?" are left alone, since a slash added there would land inside the query.
     * Otherwise a single "/" is added unless one is already last.
     */
    public static String urlAddSlashSuffix(String url) {
        if (Nix_Utils.stringIsEmpty(url)) {
            return url;
        }
        if (url.indexOf("?") >= 0) {
            return url;
        }
        if (url.substring(url.length() - 1, url.length()).equals("/")) {
            return url;
        }
        return url + "/";
    }

    /**
     * Removes exactly one trailing slash and also skips any URL containing "?"; "a//" becomes
     * "a/".
     */
    public static String urlRemoveSlashSuffix(String url) {
        if (Nix_Utils.stringIsEmpty(url)) {
            return url;
        }
        if (url.indexOf("?") >= 0) {
            return url;
        }
        if (!url.substring(url.length() - 1, url.length()).equals("/")) {
            return url;
        }
        return url.substring(0, url.length() - 1);
    }

    public static String urlAddHttpPreffix(String url) {
        if (Nix_Utils.stringIsEmpty(url)) {
            return url;
        }
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return url;
        }
        return "http://" + url;
    }

    public static String urlAddHttpsPreffix(String url) {
        if (Nix_Utils.stringIsEmpty(url)) {
            return url;
        }
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
            return url;
        }
        return "https://" + url;
    }

    /**
     * Returns the input untouched when url, key or value is null or empty. Otherwise it trims the
     * URL, percent-encodes key and value with the default charset, and joins them with the same
     * "?" and "&" rules as URLWithNoCache. Adding key "q" with value "a b" to "path" gives
     * "path?q=a+b".
     */
    public static String urlAppendGetParameter(String url, String key, String value) {
        if (Nix_Utils.stringIsEmpty(url)) {
            return url;
        }
        if (Nix_Utils.stringIsEmpty(key)) {
            return url;
        }
        if (Nix_Utils.stringIsEmpty(value)) {
            return url;
        }
        url = url.trim();
        key = urlEncodeString(key);
        if (key == null) {
            return url;
        }
        value = urlEncodeString(value);
        if (value == null) {
            return url;
        }
        String parameterSnippet;
        if (!url.contains("?")) {
            parameterSnippet = "?" + key + "=" + value;
        }
        else if (url.lastIndexOf("?") == url.length() - 1) {
            parameterSnippet = key + "=" + value;
        }
        else if (url.lastIndexOf("&") == url.length() - 1) {
            parameterSnippet = key + "=" + value;
        }
        else {
            parameterSnippet = "&" + key + "=" + value;
        }
        return url + parameterSnippet;
    }

    /**
     * A null or empty charsetName falls back to the JVM default charset. An unsupported name
     * prints the stack trace and returns the input unencoded. URLEncoder writes spaces as "+".
     */
    public static String urlEncodeString(String str, String charsetName) {
        try {
            return URLEncoder.encode(str, Nix_Utils.stringIsEmpty(charsetName) ? Charset.defaultCharset().displayName() : charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    public static String urlEncodeString(String str) {
        return urlEncodeString(str, null);
    }

    /**
     * Decoding counterpart with the same fallbacks; "+" decodes to a space.
     */
    public static String urlDecodeString(String str, String charsetName) {
        try {
            return URLDecoder.decode(str, Nix_Utils.stringIsEmpty(charsetName) ? Charset.defaultCharset().displayName() : charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    public static String urlDecodeString(String str) {
        return urlDecodeString(str, null);
    }

    /**
     * Validates the stripped digits in unformatted mode, then masks them by length: 11 digits as
     * 000.000.000-00 and 14 digits as 00.000.000/0000-00. "123.456.789-09" and "12345678909" both
     * give "123.456.789-09", and invalid input returns the original value. Since only one length
     * can match, each assignment passes the other case's digits through untouched.
     */
    public static String stringFormatToCpfCnpj(String value) {
        String digits = stringRemoveNonNumeric(value);
        if (!stringIsCpfCnpj(digits)) {
            return value;
        }
        String cnpj = digits;
        if (digits.length() == 14) {
            cnpj = digits.substring(0, 2) + "." + digits.substring(2, 5) + "." + digits.substring(5, 8) + "/" + digits.substring(8, 12) + "-" + digits.substring(12, 14);
        }
        String cpf = cnpj;
        if (digits.length() == 11) {
            cpf = digits.substring(0, 3) + "." + digits.substring(3, 6) + "." + digits.substring(6, 9) + "-" + digits.substring(9, 11);
        }
        return cpf;
    }

    // ex: 78.000-000 ou 78000000 >> 78000-000
    public static String stringFormatToCEP_BR(String str) {
        // Input that does not strip down to eight digits comes back exactly as passed in,
        // untrimmed.
        String digits = str.trim();
        digits = stringRemoveNonNumeric(digits);
        if (!stringIsCEP_BR(digits)) {
            return str;
        }
        return digits.substring(0, 5) + "-" + digits.substring(5, 8);
    }

    /**
     * Strips everything but digits and picks a layout by digit count; fewer than 8 digits are
     * returned stripped but unformatted.
     */
    public static String stringFormatToPhone(String str) {
        str = str.trim();
        str = stringRemoveNonNumeric(str);
        if (str.length() < 8) {
            return str; // not enough numbers to format
        }
        switch (str.length()) {
            /* 8 numbers */
            case 8:
                // >>> 9999-9999
                return str.substring(0, 4) + "-" + str.substring(4, 8);
            /* 9 numbers */
            case 9:
                // >>> 99999-9999
                return str.substring(0, 5) + "-" + str.substring(5, 9);
            /* 10 numbers */
            case 10: {
                // >>> (11) 5234-1234
                String ddd = str.substring(0, 2);
                String numero1 = str.substring(2, 6);
                String numero2 = str.substring(6, 10);
                return "(" + ddd + ") " + numero1 + "-" + numero2;
            }
            /* 11 numbers */
            case 11: {
                // A leading zero means a three-digit area code followed by a 4+4 number; otherwise
                // it is a two-digit area code followed by a 5+4 number. "11952341234" gives "(11)
                // 95234-1234".
                String ddd, numero1, numero2;
                // >>> (011) 9901-1234
                if (stringAt(str, 0).equals("0")) {
                    ddd = str.substring(0, 3);
                    numero1 = str.substring(3, 7);
                    numero2 = str.substring(7, 11);
                    // >>> (11) 95234-1234
                }
                else {
                    ddd = str.substring(0, 2);
                    numero1 = str.substring(2, 7);
                    numero2 = str.substring(7, 11);
                }
                return "(" + ddd + ") " + numero1 + "-" + numero2;
            }
            /* 12 numbers */
            case 12: {
                // With a leading zero, the 12 digits are a three-digit area code plus a 5+4
                // number. Otherwise they are a two-digit country code, a two-digit area code and a
                // 4+4 number.
                String ddi, ddd, numero1, numero2;
                // >>> (011) 99901-1234
                if (stringAt(str, 0).equals("0")) {
                    ddd = str.substring(0, 3);
                    numero1 = str.substring(3, 8);
                    numero2 = str.substring(8, 12);
                    return "(" + ddd + ") " + numero1 + "-" + numero2;
                }
                // >>> +55 11 5234-1234
                ddi = str.substring(0, 2);
                ddd = str.substring(2, 4);
                numero1 = str.substring(4, 8);
                numero2 = str.substring(8, 12);
                return "+" + ddi + " " + ddd + " " + numero1 + "-" + numero2;
            }
            /* 13 numbers */
            case 13: {
                String ddi, ddd, numero1, numero2;
                // >>> +55 11 99901-1234
                ddi = str.substring(0, 2);
                ddd = str.substring(2, 4);
                numero1 = str.substring(4, 9);
                numero2 = str.substring(9, 13);
                return "+" + ddi + " " + ddd + " " + numero1 + "-" + numero2;
            }
            /* 14 numbers */
            case 14: {
                String ddi, ddd, numero1, numero2;
                // >>> +400 35 99901-1234
                ddi = str.substring(0, 3);
                ddd = str.substring(3, 5);
                numero1 = str.substring(5, 10);
                numero2 = str.substring(10, 14);
                return "+" + ddi + " " + ddd + " " + numero1 + "-" + numero2;
            }
            /* default return numbers */
            default:
                // More than 14 digits keeps only the first eight, formatted as "9999-9999"; the
                // rest are dropped.
                return str.substring(0, 4) + "-" + str.substring(4, 8);
        }
    }

    /**
     * Clamps value into [min, max]: (15, 0, 10) gives 10 and (-3, 0, 10) gives 0. If min exceeds
     * max, values below min get min and all others get max.
     */
    public static int integerBetween(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Inclusive at both ends.
     */
    public static boolean integerIsBetween(int value, int min, int max) {
        return (min <= value && max >= value);
    }

    /**
     * Only null is replaced; "" is kept, unlike stringIfNullOrEmpty.
     */
    public static String stringIfNull(String value, String replace) {
        if (value == null) {
            return replace;
        }
        return value;
    }
}
