package com.naver.glink.stubs;

import android.app.Activity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in service (stubs/): no sign-in page is shown; the chosen account is signed
 * in at once and gets a token that expires. The stand-in cafe server asks it whose a token is.
 */
public final class SignInService {
    public static final String SNS_CODE = "email";

    public interface Callback {
        void onResult(boolean success, String token, long expiresAt, String snsCode);
    }

    private static final Map<String, String> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRIES = new ConcurrentHashMap<>();
    private static volatile String account = "gamer1";
    private static volatile long lifetimeMs = 60 * 60 * 1000L;

    private SignInService() {
    }

    /** The account that signs in next; null makes the user cancel the sign-in. */
    public static void setAccount(String userId) {
        account = userId;
    }

    public static void setTokenLifetime(long ms) {
        lifetimeMs = ms;
    }

    public static void signIn(Activity activity, Callback callback) {
        String userId = account;
        if (userId == null) {
            callback.onResult(false, null, 0, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() + lifetimeMs;
        USERS.put(token, userId);
        EXPIRIES.put(token, expiresAt);
        callback.onResult(true, token, expiresAt, SNS_CODE);
    }

    /** The user a token was given to, or null when it is unknown or has expired. */
    public static String userOf(String token) {
        Long expiresAt = token == null ? null : EXPIRIES.get(token);
        return expiresAt == null || expiresAt <= System.currentTimeMillis() ? null : USERS.get(token);
    }
}
