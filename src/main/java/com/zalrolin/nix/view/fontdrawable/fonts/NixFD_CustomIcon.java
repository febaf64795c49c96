/*
 * Pairs a font fixed at construction with a code point that can change later; the code point is 0
 * until setIconUtfValue is called.
 */
package com.zalrolin.nix.view.fontdrawable.fonts;

import com.zalrolin.nix.view.fontdrawable.NixFD_Icon;

/**
 * Any code point of a given raw font.
 */
public class NixFD_CustomIcon implements NixFD_Icon {

    private int fontRawResId;
    private int iconUtfValue;

    public NixFD_CustomIcon(int fontRawResId) {
        this.fontRawResId = fontRawResId;
    }

    public void setIconUtfValue(int iconUtfValue) {
        this.iconUtfValue = iconUtfValue;
    }

    @Override
    public int getIconUtfValue() {
        return iconUtfValue;
    }

    @Override
    public int getFontRawResId() {
        return fontRawResId;
    }
}
