package com.naver.glink.android.sdk;

import android.app.Activity;

import com.naver.glink.android.sdk.ui.tabs.TabNavigator;

/**
 * What a host app (a game) calls to start the SDK.
 */
public class Glink {

    public interface OnLoggedInListener {
        void onLoggedIn(boolean isSuccess);
    }

    /**
     * Starts the SDK for the host app's cafe in the Activity's content view and opens an article.
     */
    public static void start(Activity activity, int cafeId, String consumerKey, int articleId) {
        c.init(activity, cafeId, consumerKey);
        TabNavigator.bind(activity);
        TabNavigator.showArticle(articleId);
    }
}
