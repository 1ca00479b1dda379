package com.velmenex.mobile.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Helper {

    /**
     * The text's UTF-8 bytes in URL-safe Base64, without line breaks.
     */
    public static String base64URLEncode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
