package com.naver.glink.android.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.naver.glink.android.sdk.R;

/**
 * What every answer of the server holds: whether it succeeded, a message and, on failure, an
 * error with its code and the text to show.
 */
public class Response {
    /** The error code of an answer to a token that is missing or no longer valid. */
    public static final String LOGIN_ERROR_CODE = "024";

    /**
     * Gson leaves this false when the answer has no "success" key.
     */
    public boolean success;
    public String message;
    public Error error;

    public static class Error {
        public String errorCode;
        public String errorMessage;
    }

    public Error getError() {
        return error;
    }

    public boolean hasErrorMessage() {
        return error != null && !TextUtils.isEmpty(error.errorMessage);
    }

    public boolean isLoginError() {
        // The constant comes first so that an error without a code is simply not a login error.
        return error != null && LOGIN_ERROR_CODE.equals(error.errorCode);
    }

    public String getMessage() {
        // The error's message wins over the plain message.
        return hasErrorMessage() ? error.errorMessage : message;
    }

    /**
     * The server's error message, or a generic one when there is no answer or it holds none.
     */
    public static String getErrorMessage(Context context, Response response) {
        // A null response is allowed, as onFailure passes when no answer came.
        return response != null && response.hasErrorMessage() ? response.getError().errorMessage
                : context.getString(R.string.retry_after_a_while_message);
    }
}
