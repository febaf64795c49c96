package com.zalrolin.nix;

import java.util.Arrays;

public class Nix_ByteUtils {

    /**
     * Returns a new array with the bytes of first followed by the bytes of second.
     */
    public static byte[] append(byte[] first, byte[] second) {
        byte[] retorno = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, retorno, first.length, second.length);
        return retorno;
    }

    /**
     * Same as Arrays.copyOfRange: from is inclusive, to is exclusive.
     */
    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
