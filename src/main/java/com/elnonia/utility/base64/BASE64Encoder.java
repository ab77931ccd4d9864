package com.elnonia.utility.base64;

import android.util.Base64;

/**
 * Standard base64 (with '=' padding, no line breaks); ComFn makes the url-safe form from it.
 */
public class BASE64Encoder {
    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
