/*
 * Builds a video play-log request for the host configured as the SDK's play-log host.
 * sendPlayLogRequest collects its fields in a map, serialises them to JSON with Gson and posts
 * that JSON as the single form field p to "/pc.nhn". The sid field uses the same service ids as
 * VideoUploadRequests, with the dev id under the DEV build phase. When no play-log host is set,
 * request() returns null, so sendPlayLogRequest can also return null and callers must check for
 * it.
 */
package com.naver.glink.android.sdk.api.request;

import android.os.Build;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayLogRequests {

    static Map<String, String> defaultParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("sid", String.valueOf(getServiceId()));
        return parameters;
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> params,
                                                      Class<T> responseClass) {
        return request(Method.GET, path, params, responseClass);
    }

    private static int getServiceId() {
        // SERVICE_ID_DEV under SdkBuildPhase.DEV, SERVICE_ID for every other phase.
        return (SdkCore.getInstance().buildPhase == SdkBuildPhase.DEV) ?
                VideoUploadRequests.SERVICE_ID_DEV : VideoUploadRequests.SERVICE_ID;
    }

    private static <T extends Response> Request<T> post(String path, Map<String, String> params,
                                                       Class<T> responseClass) {
        return request(Method.POST, path, params, responseClass);
    }

    private static <T extends Response> Request<T> request(int method, String path,
                                                           Map<String, String> params,
                                                           Class<T> responseClass) {
        Builders.Builder gBuilder = null;
        // With a null playLog host no builder is made, and the method returns null instead of a
        // Request.
        if (SdkCore.getInstance().hosts.playLog != null) {
            gBuilder = Builders.videoPlayLogBuilder(method, SdkCore.getInstance().hosts.playLog, path,
                    params, null, responseClass);
        }
        return gBuilder == null ? null : new Request<>(gBuilder, 10000);
    }

    public static Request<PlayLogResponse> sendPlayLogRequest(String videoId) {
        // sid ends up inside the JSON rather than as its own form field, because the whole map is
        // serialised below.
        Map<String, String> parameters = defaultParameters();
        parameters.put("pt", "plug_a");
        parameters.put("inout", "in");
        parameters.put("os", "android");
        parameters.put("stp", "0");
        parameters.put("vt", "");
        parameters.put("cc", "");
        parameters.put("pv", "2.0.0");
        parameters.put("d", Build.MODEL);
        parameters.put("osv", String.valueOf(Build.VERSION.RELEASE));
        parameters.put("vid", videoId);

        Gson gson = new GsonBuilder().create();
        // Gson writes the map as one JSON object, such as {"sid":"...","vid":"..."}. Key order
        // follows the HashMap and is not fixed.
        String json = gson.toJson(parameters);

        Map<String, String> formParameters = new HashMap<>();
        formParameters.put("p", json);

        return post("/pc.nhn", formParameters, PlayLogResponse.class);
    }

    /**
     * Has no fields, so nothing beyond the base Response is read from the reply.
     */
    public static class PlayLogResponse extends Response {

    }
}
