package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;

public class c {

    /** The SNS code of the current sign-in; null when nobody is signed in. */
    public static String b(Context context) {
        return NeoIdSdkManager.preferences(context).getString(NeoIdSdkManager.KEY_SNS_CODE, null);
    }
}
