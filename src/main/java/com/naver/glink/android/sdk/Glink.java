package com.naver.glink.android.sdk;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;

/**
 * What a host app (a game) calls to start the SDK.
 */
public class Glink {

    public interface OnLoggedInListener {
        void onLoggedIn(boolean isSuccess);
    }

    /**
     * Starts the SDK for the host app's cafe in the Activity's content view, loads the cafe and
     * opens an article; a screen shows a failed load itself.
     */
    public static void start(Activity activity, int cafeId, String consumerKey, final int articleId) {
        // Init comes first: the cafe request reads the new core's hosts, and the cache is tied to
        // this core, so a new start always asks the server again.
        SdkCore.init(activity, cafeId, consumerKey);
        TabNavigator.bind(activity);
        // The listener is built without true, so it shows no message; the article opens whether
        // the cafe loads or not.
        CacheRequests.loadCafeResponse(activity, new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // Also reached for an answer whose success is false; such an answer is not cached.
                TabNavigator.showArticle(articleId);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                TabNavigator.showArticle(articleId);
            }
        });
    }
}
