package com.elnonia.utility.base64;

import android.util.Base64;

/**
 * Decodes standard base64 (with '=' padding); invalid text throws IllegalArgumentException.
 */
public class BASE64Decoder {
    public byte[] decodeBuffer(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
