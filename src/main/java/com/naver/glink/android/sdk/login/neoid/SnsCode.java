package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;

public class SnsCode {

    /** The SNS code of the current sign-in; null when nobody is signed in. */
    public static String get(Context context) {
        // Reads the preferences and key that NeoIdSdkManager writes at sign-in.
        return NeoIdSdkManager.preferences(context).getString(NeoIdSdkManager.KEY_SNS_CODE, null);
    }
}
