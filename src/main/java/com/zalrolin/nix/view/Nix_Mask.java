/*
 * Formats EditText input while the user types by laying the typed characters over a pattern, where
 * '#' takes an input character and any other character is a literal. unmask strips those literals
 * back out. The returned TextWatcher rewrites the field itself and uses isUpdating to skip the
 * onTextChanged call that its own setText causes.
 */
package com.zalrolin.nix.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class Nix_Mask {

    public static String unmask(String s) {
        // Removes only periods, hyphens, slashes and parentheses; spaces and other characters
        // stay, so "(11) 1234-5678" becomes "11 12345678".
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[)]", "");
    }

    public static TextWatcher insert(final String mask, final EditText ediTxt) {

        return new TextWatcher() {
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = unmask(s.toString());
                String mascara = "";
                // This call comes from the setText below, so it only records the unmasked text as
                // the baseline for the next edit.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Literals are inserted only while the text is growing: with mask ###.### and
                    // baseline 123, typing 4 gives 123.4. On deletion each mask position takes the
                    // next input character instead, so deleting from 123.4 leaves 123.
                    if (m != '#' && str.length() > old.length()) {
                        mascara += m;
                        continue;
                    }
                    try {
                        mascara += str.charAt(i);
                        i++;
                    } catch (Exception e) {
                        // The pattern stops at the first position with no input character left.
                        break;
                    }
                }
                isUpdating = true;
                // This setText re-enters onTextChanged, where isUpdating turns the call into a
                // baseline update; the cursor is then moved to the end.
                ediTxt.setText(mascara);
                ediTxt.setSelection(mascara.length());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }
        };
    }
}
