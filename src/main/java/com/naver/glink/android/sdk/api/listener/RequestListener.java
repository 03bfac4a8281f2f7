package com.naver.glink.android.sdk.api.listener;

import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.SdkCore;

/**
 * Receives a request's answer on the main thread. Built with true, a failure that the listener
 * does not handle itself shows the server's message.
 */
public abstract class RequestListener<T extends Response> {
    private final boolean showErrorMessage;

    public RequestListener() {
        // By default a failure shows nothing.
        this(false);
    }

    public RequestListener(boolean showErrorMessage) {
        this.showErrorMessage = showErrorMessage;
    }

    public abstract void onSuccess(T response);

    /**
     * An error answer or no answer at all; response is the error answer, or null.
     */
    public void onFailure(T response, VolleyError error) {
        // A subclass that overrides onFailure and does not call super shows no message.
        if (showErrorMessage) {
            // Uses the application context, so it needs SdkCore.init to have run, but no Activity.
            Toast.makeText(SdkCore.getContext(), Response.getErrorMessage(SdkCore.getContext(), response), Toast.LENGTH_SHORT).show();
        }
    }
}
