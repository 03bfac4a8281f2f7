package com.naver.glink.android.sdk;

/**
 * Hands what happens in the SDK to the listeners that the host app sets.
 */
public class Callbacks {

    public interface OnVoteListener {
        void onVoteSuccess(int articleId);
    }

    /**
     * Only one listener at a time: setting another replaces it, and null removes it.
     */
    private static OnVoteListener voteListener;

    public static void setOnVoteListener(OnVoteListener listener) {
        voteListener = listener;
    }

    /**
     * Does nothing when no listener is set.
     */
    public static void onVoteSuccess(int articleId) {
        if (voteListener != null) {
            voteListener.onVoteSuccess(articleId);
        }
    }
}
