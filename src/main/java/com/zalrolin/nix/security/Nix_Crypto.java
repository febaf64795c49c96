/*
 * Computes MD5 digests and renders them as 32-character lowercase hex strings. Both string
 * overloads turn text into bytes and delegate to the byte-array version, and each failure path
 * returns an empty string instead of throwing.
 */
package com.zalrolin.nix.security;

import com.zalrolin.nix.Nlog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Nix_Crypto {

    public static String md5(String s, String encoding) {
        // An unsupported encoding name yields the empty string, the same result as a missing MD5
        // algorithm.
        try { return md5(s.getBytes(encoding)); } catch (UnsupportedEncodingException e) {}
        return "";
    }

    public static String md5(byte[] cryptoBytes){
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("MD5");
            instance.update(cryptoBytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : instance.digest()) {
                // Masking with 0xff maps the signed byte to 0..255, so byte -1 becomes 255 and
                // prints as ff; the loop below pads one-digit values, so 0x0a becomes 0a.
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) {
                    hex = '0' + hex;
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Nlog.ex("== md5 no such algoritm", e);
        }
        return "";
    }

    public static String md5(String value){
        // Uses the platform default charset, so non-ASCII text can hash differently from the
        // overload that names an encoding.
        return md5(value.getBytes());
    }
}
