/*
 * Builds the like requests for an article: reading its like count, adding a like and removing it.
 * All three are GETs to a per-article contents path under the API host's "/plug" base, built with
 * likeBuilder and a 10000 ms timeout. The add and remove calls carry their real method in _method.
 * The contents id and categoryId come from the cafe id and the cached channel id at call time.
 * likeRequest and deleteLikeRequest take the LikeCountResponse type that likeCountRequest returns,
 * and copy its guest token and timestamp into their parameters.
 */
package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.login.neoid.SnsCode;

import java.util.HashMap;
import java.util.Map;

public class LikeRequests {

    public static final String LIKE_REACTION_TYPE = "like";

    private static String categoryId() {
        // A missing channel shows up as "-1" here, because the cached value is sent as is.
        return String.valueOf(CacheRequests.getChannelId());
    }

    private static String contentsId(int articleId) {
        // Joins the cafe id, channel id and article id with underscores. For example, cafe 12,
        // channel 3 and article 45 give "12_3_45"; with no cached channel the result is
        // "12_-1_45".
        return SdkCore.getInstance().cafe.id + "_" + CacheRequests.getChannelId() + "_" + articleId;
    }

    static String contentsPath(int articleId) {
        return "/like_neoid/v1/services/glink/contents/" + contentsId(articleId);
    }

    static Map<String, String> defaultParameters(GResponses.LikeCountResponse likeData) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("consumerKey", SdkCore.getInstance().cafe.consumerKey);
        String token = NeoIdSdkManager.getToken();
        // token and snsCode are added only when NeoIdSdkManager has a non-empty token.
        if (!TextUtils.isEmpty(token)) {
            parameters.put("token", token);
            parameters.put("snsCode", SnsCode.get(SdkCore.getContext()));
        }
        parameters.put("reactionType", LIKE_REACTION_TYPE);
        parameters.put("categoryId", categoryId());

        // A null likeData, as likeCountRequest passes, leaves out isPostTimeline, guestToken and
        // timestamp.
        if (likeData != null) {
            parameters.put("isPostTimeline", "false");
            parameters.put("guestToken", likeData.guestToken);
            parameters.put("timestamp", likeData.timestamp);
        }
        return parameters;
    }

    public static Request<GResponses.LikeResponse> deleteLikeRequest(int articleId,
                                                                     GResponses.LikeCountResponse likeData) {
        Map<String, String> parameters = defaultParameters(likeData);
        parameters.put("suppress_response_codes", "true");
        // sent as GET; the actual method is passed in the _method parameter
        parameters.put("_method", "DELETE");
        return get(contentsPath(articleId), parameters, GResponses.LikeResponse.class);
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> params,
                                                      Class<T> responseClass) {
        return request(Method.GET, path, params, responseClass);
    }

    public static Request<GResponses.LikeCountResponse> likeCountRequest(int articleId) {
        return get(contentsPath(articleId), defaultParameters(null),
                GResponses.LikeCountResponse.class);
    }

    public static Request<GResponses.LikeResponse> likeRequest(int articleId,
                                                               GResponses.LikeCountResponse likeData) {
        Map<String, String> parameters = defaultParameters(likeData);
        // Mirrors deleteLikeRequest, but carries POST in _method.
        parameters.put("suppress_response_codes", "true");
        parameters.put("_method", "POST");
        return get(contentsPath(articleId), parameters, GResponses.LikeResponse.class);
    }

    private static <T extends Response> Request<T> request(int method, String path,
                                                           Map<String, String> params,
                                                           Class<T> responseClass) {
        String baseUrl = SdkCore.getInstance().hosts.api + "/plug";
        Builders.Builder gBuilder = Builders.likeBuilder(method, baseUrl, path, params, null, responseClass);
        return new Request<>(gBuilder, 10000);
    }
}
