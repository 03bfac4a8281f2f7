package com.naver.glink.android.sdk;

import android.content.Context;

import com.naver.glink.android.sdk.configure.SdkBuildPhase;

/**
 * The SDK's core: the hosts it talks to, the cafe the host app gives it and the build phase.
 * The hosts all come from one setting, the system property {@link #HOST_SETTING}.
 */
public class SdkCore {
    /** The setting that points the SDK's hosts at a server, for example http://127.0.0.1:8080 */
    public static final String HOST_SETTING = "glink.host";

    private static SdkCore instance;
    private static Context appContext;

    public final Hosts hosts = new Hosts();
    /** The cafe the host app gives. */
    public final Cafe cafe;
    public SdkBuildPhase buildPhase = SdkBuildPhase.REAL;

    private SdkCore(int cafeId, String consumerKey) {
        // Read once per init, so a later change of the property only counts at the next init.
        String host = System.getProperty(HOST_SETTING);
        hosts.api = host;
        hosts.attachUpload = host;
        hosts.playLog = host;
        cafe = new Cafe(cafeId, consumerKey);
    }

    /** Creates the SDK's core for the cafe that the host app gives. */
    public static SdkCore init(Context context, int cafeId, String consumerKey) {
        // The application context is kept rather than the Activity, so it lives as long as the app
        // does.
        appContext = context.getApplicationContext();
        // Every init makes a new instance; CacheRequests compares against it, which drops the cafe
        // cached for an earlier start.
        instance = new SdkCore(cafeId, consumerKey);
        return instance;
    }

    public static SdkCore getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static class Hosts {
        public String api;
        public String attachUpload;
        public String playLog;
    }

    public static class Cafe {
        public final int id;
        public final String consumerKey;

        Cafe(int cafeId, String consumerKey) {
            id = cafeId;
            this.consumerKey = consumerKey;
        }
    }
}
