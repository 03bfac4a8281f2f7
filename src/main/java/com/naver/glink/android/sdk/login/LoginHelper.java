package com.naver.glink.android.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkState;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;

/**
 * Whether someone is signed in, and the sign-in itself: at once, or after a dialog that asks.
 */
public class LoginHelper {
    private static final LoginHelper INSTANCE = new LoginHelper();

    public static LoginHelper getInstance() {
        return INSTANCE;
    }

    public boolean isLogin(Context context) {
        // Only the stored token decides this; an empty token counts as signed out.
        return !TextUtils.isEmpty(NeoIdSdkManager.getToken());
    }

    /** Signed in, but the token has expired. */
    public boolean isNeedRefreshToken(Context context) {
        // expiresAt is compared with epoch milliseconds. A token stored without an expiry reads as
        // 0, so it always needs a refresh.
        return isLogin(context) && NeoIdSdkManager.getExpiresAt(context) <= System.currentTimeMillis();
    }

    /** Signs in; a successful sign-in tells the screens with an UpdateEvent, then the listener. */
    public void login(Activity activity, final Glink.OnLoggedInListener listener) {
        NeoIdSdkManager.login(activity, new Glink.OnLoggedInListener() {
            @Override
            public void onLoggedIn(boolean isSuccess) {
                if (isSuccess) {
                    // Posted before the listener runs, so the screens refresh first. A failed
                    // sign-in posts nothing.
                    SdkState.bus().post(new SdkState.UpdateEvent());
                }
                // The listener is optional; without one, a sign-in only updates the screens.
                if (listener != null) {
                    listener.onLoggedIn(isSuccess);
                }
            }
        });
    }

    public Builder builder(Context context, Glink.OnLoggedInListener listener) {
        return new Builder(context, listener);
    }

    /** A dialog that asks to sign in; confirming signs in, cancelling tells the listener false. */
    public class Builder {
        private final Context context;
        private final Glink.OnLoggedInListener listener;
        private String message;

        Builder(Context context, Glink.OnLoggedInListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** The question, and an optional detail shown under it. */
        public Builder setMessage(String message, String detail) {
            // For example, "Sign in?" with detail "to comment" gives "Sign in?\nto comment". A
            // null or empty detail leaves the message alone.
            this.message = TextUtils.isEmpty(detail) ? message : message + "\n" + detail;
            return this;
        }

        public void show() {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The builder's context must be an Activity, or this cast throws when
                            // the button is tapped.
                            login((Activity) context, listener);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the cancel button tells the listener. Closing the dialog with
                            // back or an outside tap calls nothing.
                            if (listener != null) {
                                listener.onLoggedIn(false);
                            }
                        }
                    })
                    .show();
        }
    }
}
