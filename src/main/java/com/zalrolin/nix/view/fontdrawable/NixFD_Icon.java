package com.zalrolin.nix.view.fontdrawable;

/**
 * One glyph of an icon font: its code point and the raw resource of the font that has it.
 */
public interface NixFD_Icon {

    int getIconUtfValue();

    int getFontRawResId();
}
