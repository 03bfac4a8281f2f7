package com.naver.glink.android.sdk.api;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.SdkCore;

/**
 * Keeps the cafe's answer, so that its channel id goes with every later request. The answer
 * belongs to the SDK's core that loaded it; a new start loads the cafe again.
 */
public class CacheRequests {
    private static Responses.CafeResponse cafeResponse;
    private static SdkCore cachedFor;

    /**
     * Answers from the cache when the cafe is loaded, else asks the server and keeps a successful
     * answer.
     */
    public static void loadCafeResponse(Activity activity, final RequestListener<Responses.CafeResponse> listener) {
        // Goes through getCafeResponse, so an answer cached for an earlier core is never used.
        if (getCafeResponse() != null) {
            listener.onSuccess(cafeResponse);
            return;
        }
        GRequests.cafeRequest(null).execute(activity, new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // Only a successful answer is kept; an unsuccessful one still reaches the
                // listener's onSuccess.
                if (response.success) {
                    cafeResponse = response;
                    // Tied to the core that is current when the answer arrives, not when the
                    // request was sent.
                    cachedFor = SdkCore.getInstance();
                }
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                listener.onFailure(response, error);
            }
        });
    }

    /** The cached answer of the SDK's cafe; null when none is cached. */
    public static Responses.CafeResponse getCafeResponse() {
        return cachedFor == SdkCore.getInstance() ? cafeResponse : null;
    }

    /** The cached cafe's channel id; -1 when none is cached. */
    public static int getChannelId() {
        // Also -1 after a new init, until the cafe is loaded again.
        return getCafeResponse() == null ? -1 : cafeResponse.channelId;
    }
}
