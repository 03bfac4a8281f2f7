package com.naver.glink.android.sdk.login.neoid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.stubs.SignInService;

/**
 * Keeps the sign-in service's token, its expiry and the SNS code of the sign-in.
 */
public class NeoIdSdkManager {
    static final String PREFERENCES = "com.naver.glink.neoid";
    static final String KEY_TOKEN = "token";
    static final String KEY_EXPIRES_AT = "expiresAt";
    static final String KEY_SNS_CODE = "snsCode";

    static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps these values to this app.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The token of the signed-in user; null when nobody is signed in. */
    public static String getToken() {
        // Reads through SdkCore's context, so SdkCore must have its context before anyone asks for
        // the token.
        return preferences(SdkCore.getContext()).getString(KEY_TOKEN, null);
    }

    public static long getExpiresAt(Context context) {
        return preferences(context).getLong(KEY_EXPIRES_AT, 0);
    }

    /** Signs in through the sign-in service and keeps the token it gives. */
    public static void login(Activity activity, final Glink.OnLoggedInListener listener) {
        // The callback keeps only the application context, never the activity, so the activity can
        // go while sign-in runs.
        final Context context = activity.getApplicationContext();
        SignInService.signIn(activity, new SignInService.Callback() {
            @Override
            public void onResult(boolean success, String token, long expiresAt, String snsCode) {
                // A failed sign-in leaves any earlier token, expiry and SNS code as they were.
                if (success) {
                    // apply() writes to disk later, but the values are readable at once, so the
                    // listener already sees the new token.
                    preferences(context).edit().putString(KEY_TOKEN, token)
                            .putLong(KEY_EXPIRES_AT, expiresAt).putString(KEY_SNS_CODE, snsCode).apply();
                }
                if (listener != null) {
                    listener.onLoggedIn(success);
                }
            }
        });
    }
}
