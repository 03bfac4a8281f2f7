package com.naver.glink.android.sdk.api.request;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

public class RequestHelper {
    private static final String SDK_VERSION = "2.0.0";

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getSystemLangCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The SDK's own agent, added to every request and to the WebView's agent.
     */
    public static String getUserAgent() {
        // Reads like "plug/2.0.0 (Android 10; <model>)"; the release and model come from the
        // device.
        return "plug/" + SDK_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
