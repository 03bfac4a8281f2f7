package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a request is made of, for each of the servers the SDK talks to. The method is one of
 * Volley's Request.Method codes; the URL is the host followed by the path.
 */
public class Builders {

    public static class Builder {
        final int method;
        final String url;
        final Map<String, String> params;
        final List<AbstractPart> parts;
        final Class<? extends Response> responseClass;
        /** The cafe API and the comment API learn who is signed in from the token header. */
        private final boolean signedIn;

        Builder(int method, String host, String path, Map<String, String> params,
                List<AbstractPart> parts, Class<? extends Response> responseClass, boolean signedIn) {
            this.method = method;
            this.url = host + path;
            this.params = params;
            this.parts = parts;
            this.responseClass = responseClass;
            this.signedIn = signedIn;
        }

        /** Read when the request is sent, so that a request sent again carries a new token. */
        Map<String, String> headers() {
            // A new map on every call, so a change by one send never reaches the next.
            Map<String, String> headers = new HashMap<>();
            // Every request, signed in or not, carries the SDK's user agent.
            headers.put("User-Agent", RequestHelper.getUserAgent());
            String token = NeoIdSdkManager.getToken();
            // The token goes only to builders made with signedIn true, and only when there is one;
            // otherwise the request goes out unsigned.
            if (signedIn && !TextUtils.isEmpty(token)) {
                headers.put("Authorization", "Bearer " + token);
            }
            return headers;
        }
    }

    /**
     * Carries the token header when one exists.
     */
    public static Builder gBuilder(int method, String host, String path, Map<String, String> params,
                                   List<AbstractPart> parts, Class<? extends Response> responseClass) {
        return new Builder(method, host, path, params, parts, responseClass, true);
    }

    public static Builder commentBuilder(int method, String host, String path, Map<String, String> params,
                                         List<AbstractPart> parts, Class<? extends Response> responseClass) {
        // Carries the token header when one exists, like gBuilder.
        return new Builder(method, host, path, params, parts, responseClass, true);
    }

    public static Builder commonBuilder(int method, String host, String path, Map<String, String> params,
                                        List<AbstractPart> parts, Class<? extends Response> responseClass) {
        // Never carries the token header.
        return new Builder(method, host, path, params, parts, responseClass, false);
    }

    /** The like server takes the token as a parameter, not as a header. */
    public static Builder likeBuilder(int method, String host, String path, Map<String, String> params,
                                      List<AbstractPart> parts, Class<? extends Response> responseClass) {
        // Never carries the token header, since the token goes in the parameters.
        return new Builder(method, host, path, params, parts, responseClass, false);
    }

    public static Builder videoPlayLogBuilder(int method, String host, String path, Map<String, String> params,
                                              List<AbstractPart> parts, Class<? extends Response> responseClass) {
        // The play log gets no token header.
        return new Builder(method, host, path, params, parts, responseClass, false);
    }

    public static Builder videoUploadBuilder(int method, String host, String path, Map<String, String> params,
                                             List<AbstractPart> parts, Class<? extends Response> responseClass) {
        // A video upload gets no token header.
        return new Builder(method, host, path, params, parts, responseClass, false);
    }
}
