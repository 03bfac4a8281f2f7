package com.naver.glink.android.sdk;

/**
 * What a host app (a game) calls to start the SDK.
 */
public class Glink {

    public interface OnLoggedInListener {
        void onLoggedIn(boolean isSuccess);
    }
}
