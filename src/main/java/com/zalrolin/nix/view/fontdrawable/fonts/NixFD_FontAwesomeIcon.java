/*
 * Each constant carries only its code point, and all of them return the same font resource, so a
 * new icon needs just a new constant.
 */
package com.zalrolin.nix.view.fontdrawable.fonts;

import com.zalrolin.nix.R;
import com.zalrolin.nix.view.fontdrawable.NixFD_Icon;

/**
 * Icons of the FontAwesome font (R.raw.nix_tf_fontawesome).
 */
public enum NixFD_FontAwesomeIcon implements NixFD_Icon {

    SHARE_ALT(0xf1e0),
    TRUCK(0xf0d1);

    private final int iconUtfValue;

    NixFD_FontAwesomeIcon(int iconUtfValue) {
        this.iconUtfValue = iconUtfValue;
    }

    @Override
    public int getIconUtfValue() {
        return iconUtfValue;
    }

    @Override
    public int getFontRawResId() {
        return R.raw.nix_tf_fontawesome;
    }
}
