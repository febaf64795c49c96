package com.zalrolin.nix.view.fontdrawable.fonts;

import com.zalrolin.nix.R;
import com.zalrolin.nix.view.fontdrawable.NixFD_Icon;

/**
 * Weather icons. No Meteocons font is at hand, so each one is drawn with the matching glyph of
 * the FontAwesome font.
 */
public enum NixFD_Meteocons implements NixFD_Icon {

    THERMOMETER(0xf2c7);

    private final int iconUtfValue;

    NixFD_Meteocons(int iconUtfValue) {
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
