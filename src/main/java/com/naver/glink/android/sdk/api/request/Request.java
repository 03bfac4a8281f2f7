/*
 * Wraps a Builders.Builder in a Volley request. Each execute creates an inner VolleyRequest that
 * takes its method, URL, headers, parameters and multipart parts from the builder, then adds it to
 * one queue shared by the whole app. Headers are read again on every send. Answers and error
 * bodies are parsed into the builder's response class. Success and failure reach the listener only
 * after the login-error check, which may sign in and execute the same Request again.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A request built by one of the request builders: sent by Volley, its answer parsed from JSON with
 * Gson (or from XML with the given parser) and handed to the listener on the main thread. An error
 * answer, or none, goes to the listener's onFailure with the error answer parsed where there is one.
 * A login error signs in and sends the request again, unless setRetryLoginError(false).
 */
public class Request<T extends Response> {
    /**
     * The same fixed boundary goes into the content-type header and the written body, so the two
     * always match.
     */
    private static final String BOUNDARY = "----GlinkMultipartBoundary";

    /**
     * One queue for all requests, tied to the application context it was made from; queue() is
     * synchronized around both fields.
     */
    private static RequestQueue queue;
    private static Context queueContext;

    private final Builders.Builder builder;
    private final XmlNetworkResponseParser xmlParser;
    /**
     * Read when execute builds the retry policy, so changing it later does not affect a request
     * already sent.
     */
    int timeoutMs;
    /**
     * Cleared on the first login retry, so a second login error reaches the listener and the
     * request is not signed in again.
     */
    private boolean retryLoginError = true;
    /**
     * Only the most recently sent request, so cancel reaches only that one, including a resend
     * after login.
     */
    private VolleyRequest sent;

    public Request(Builders.Builder builder, int timeoutMs) {
        this(builder, timeoutMs, null);
    }

    public Request(Builders.Builder builder, int timeoutMs, XmlNetworkResponseParser xmlParser) {
        this.builder = builder;
        this.timeoutMs = timeoutMs;
        this.xmlParser = xmlParser;
    }

    public void setRetryLoginError(boolean retryLoginError) {
        this.retryLoginError = retryLoginError;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * GET and DELETE carry their parameters in the URL; POST and PUT send them as the body.
     */
    public String getUrl() {
        // Only a non-empty GET or DELETE gets a query. For example, a GET to ".../comments" with
        // page=1 gives ".../comments?page=1"; the order of several parameters follows a HashMap,
        // so it is not fixed.
        if (builder.params == null || builder.params.isEmpty()
                || (builder.method != Method.GET && builder.method != Method.DELETE)) {
            return builder.url;
        }
        Uri.Builder uri = Uri.parse(builder.url).buildUpon();
        for (Map.Entry<String, String> param : sentParams().entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        return uri.build().toString();
    }

    public Map<String, String> getHeaders() {
        return builder.headers();
    }

    public void execute(Context context, RequestListener<T> listener) {
        execute(context, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, listener);
    }

    /**
     * @param maxRetries how many times Volley sends the request again after a timeout
     */
    public void execute(Context context, int maxRetries, RequestListener<T> listener) {
        // A new Volley request on each call, so the same Request can be executed again, as the
        // login retry does.
        sent = new VolleyRequest(context, maxRetries, listener);
        // A backoff multiplier of 1 keeps every attempt at the same timeoutMs.
        sent.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1f));
        // Volley's cache is off, so every execute reaches the server.
        sent.setShouldCache(false);
        // A null context falls back to the SDK's application context, which also needs
        // SdkCore.init first.
        queue(context == null ? SdkCore.getContext() : context).add(sent);
    }

    public void cancel() {
        if (sent != null) {
            sent.cancel();
        }
    }

    private static synchronized RequestQueue queue(Context context) {
        Context appContext = context.getApplicationContext();
        // The contexts are compared by identity: a different application context stops the old
        // queue's dispatchers and makes a new queue.
        if (queue == null || queueContext != appContext) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(appContext);
            queueContext = appContext;
        }
        return queue;
    }

    /** A parameter whose value is null is not sent. */
    private Map<String, String> sentParams() {
        // Works on a copy, so the builder's map keeps its nulls. For example, {content=hi,
        // mentionId=null} sends only content=hi.
        Map<String, String> params = new HashMap<>(builder.params);
        params.values().removeAll(Collections.singleton(null));
        return params;
    }

    @SuppressWarnings("unchecked")
    private T parse(NetworkResponse response) throws Exception {
        if (xmlParser != null) {
            return (T) xmlParser.parse(response, builder.responseClass);
        }
        // The bytes are read as UTF-8 whatever charset the answer declares. Gson fills only the
        // fields present, so the others keep their initial values, such as channelId -1.
        return (T) new Gson().fromJson(new String(response.data, StandardCharsets.UTF_8), builder.responseClass);
    }

    private class VolleyRequest extends com.android.volley.Request<T> {
        private final Context context;
        private final int maxRetries;
        private final RequestListener<T> listener;

        VolleyRequest(Context context, int maxRetries, RequestListener<T> listener) {
            // The URL, with its query, is fixed when execute runs. The error listener passed to
            // Volley is null because deliverError is overridden.
            super(builder.method, Request.this.getUrl(), null);
            this.context = context;
            this.maxRetries = maxRetries;
            this.listener = listener;
        }

        /**
         * After a login error, once per request and where retryLoginError allows, signs in and
         * sends the request again; a failed sign-in hands the error answer on.
         */
        private boolean retriedAfterLogin(final T response, final VolleyError error) {
            // Signs in again only when retry is still allowed, a parsed answer carries the login
            // error code, and the context is an Activity, which LoginHelper.login requires.
            if (!retryLoginError || response == null || !response.isLoginError()
                    || !(context instanceof Activity)) {
                return false;
            }
            retryLoginError = false;
            LoginHelper.getInstance().login((Activity) context, new Glink.OnLoggedInListener() {
                @Override
                public void onLoggedIn(boolean isSuccess) {
                    if (isSuccess) {
                        // The resend reuses the listener and retry count; retryLoginError is now
                        // false, so it cannot loop.
                        execute(context, maxRetries, listener);
                    } else if (error == null) {
                        listener.onSuccess(response);
                    } else {
                        listener.onFailure(response, error);
                    }
                }
            });
            return true;
        }

        @Override
        public Map<String, String> getHeaders() {
            return builder.headers();
        }

        @Override
        protected Map<String, String> getParams() {
            // Null values are dropped; for POST and PUT, Volley form-encodes these parameters as
            // the body.
            return builder.params == null ? null : sentParams();
        }

        @Override
        public String getBodyContentType() {
            // With parts, the body is multipart under the fixed boundary; otherwise Volley's form
            // content type is used.
            return builder.parts == null ? super.getBodyContentType()
                    : "multipart/form-data; boundary=" + BOUNDARY;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // With parts, the body holds only the parts; builder.params are not written into it.
            if (builder.parts == null) {
                return super.getBody();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                for (AbstractPart part : builder.parts) {
                    part.write(body, BOUNDARY);
                }
                // The closing delimiter after the last part ends the multipart body.
                body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // getBody may throw only AuthFailureError, so a failure reading a part is wrapped
                // to reach Volley as an error.
                throw new AuthFailureError(e.getMessage());
            }
            return body.toByteArray();
        }

        @Override
        protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The null cache entry matches setShouldCache(false).
                return com.android.volley.Response.success(parse(response), null);
            } catch (Exception e) {
                // A body that cannot be parsed becomes a ParseError without a network response, so
                // the listener's onFailure gets a null answer.
                return com.android.volley.Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // A successful answer is checked for a login error first; if a retry has started, the
            // listener hears only its result.
            if (listener != null && !retriedAfterLogin(response, null)) {
                listener.onSuccess(response);
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            if (listener == null) {
                return;
            }
            T response = null;
            // A timeout or lost connection has no network response, so the listener gets a null
            // answer with the error.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    response = parse(error.networkResponse);
                } catch (Exception ignored) {
                    // an error answer that is not the server's JSON leaves response null
                }
            }
            if (!retriedAfterLogin(response, error)) {
                listener.onFailure(response, error);
            }
        }
    }
}
