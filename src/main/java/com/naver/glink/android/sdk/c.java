package com.naver.glink.android.sdk;

import android.content.Context;

import com.naver.glink.android.sdk.configure.SdkBuildPhase;

/**
 * The SDK's core: the hosts it talks to, the cafe the host app gives it and the build phase.
 * The hosts all come from one setting, the system property {@link #HOST_SETTING}.
 */
public class c {
    /** The setting that points the SDK's hosts at a server, for example http://127.0.0.1:8080 */
    public static final String HOST_SETTING = "glink.host";

    private static c instance;
    private static Context appContext;

    /** The hosts: d the API host, e the attach-upload host, g the play-log host. */
    public final Hosts c = new Hosts();
    /** The cafe the host app gives: a its id, b its consumer key. */
    public final Cafe e;
    public SdkBuildPhase b_3 = SdkBuildPhase.REAL;

    private c(int cafeId, String consumerKey) {
        String host = System.getProperty(HOST_SETTING);
        c.d = host;
        c.e = host;
        c.g = host;
        e = new Cafe(cafeId, consumerKey);
    }

    /** Creates the SDK's core for the cafe that the host app gives. */
    public static c init(Context context, int cafeId, String consumerKey) {
        appContext = context.getApplicationContext();
        instance = new c(cafeId, consumerKey);
        return instance;
    }

    public static c d() {
        return instance;
    }

    public static Context n() {
        return appContext;
    }

    public static class Hosts {
        public String d;
        public String e;
        public String g;
    }

    public static class Cafe {
        public final int a;
        public final String b;

        Cafe(int cafeId, String consumerKey) {
            a = cafeId;
            b = consumerKey;
        }
    }
}
