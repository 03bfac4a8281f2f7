package com.naver.glink.android.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

public class UriUtils {

    /** The URI of the text; null for no text. */
    public static Uri parse(String uriString) {
        // Both null and "" give null. Any other text, even blanks, is parsed.
        return TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
    }
}
