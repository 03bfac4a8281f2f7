/*
 * Static navigation for the SDK's screens. bind stores the current Activity weakly, and each show
 * call replaces what fills android.R.id.content with a new fragment and puts that step on the back
 * stack. Nothing happens while no Activity is bound or after it is collected. A single progress
 * bar is added on top of that content view the first time it is needed and kept until the next
 * bind. That bind drops it, so a new Activity gets its own.
 */
package com.naver.glink.android.sdk.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.article.WebViewArticleFragment;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;

import java.lang.ref.WeakReference;

/**
 * Opens the SDK's screens in the content view of the Activity it is bound to, each one in place
 * of the one before and on the back stack, so that back returns to it.
 */
public class TabNavigator {
    /** The setting that opens articles in the WebView screen: -Dglink.webViewArticle=true */
    public static final String WEB_VIEW_ARTICLE_SETTING = "glink.webViewArticle";

    /**
     * Weak, so a finished Activity can be collected; it starts empty, so calls before bind do
     * nothing.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);
    private static ProgressBar progress;

    public static void bind(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // The old bar belongs to the old Activity's view tree; clearing it makes showProgress
        // build one in the new tree.
        progress = null;
    }

    public static void show(Fragment fragment) {
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    public static void showArticle(int articleId) {
        // Boolean.getBoolean is true only when the system property equals "true" in any case;
        // unset or other values open ArticleFragment.
        show(Boolean.getBoolean(WEB_VIEW_ARTICLE_SETTING) ? WebViewArticleFragment.newInstance(articleId)
                : ArticleFragment.newInstance(articleId));
    }

    /** The replies of a comment; showCommentEdit opens the comment input at once. */
    public static void showComments(int articleId, GResponses.ArticleResponse article,
                                    CommentRequests.CommentsResponse.CommonComment comment,
                                    boolean showCommentEdit) {
        show(ArticleFragment.newInstance(articleId, article, comment, showCommentEdit));
    }

    public static void showProfile(String memberId, boolean accurate) {
        show(ProfileFragment.newInstance(memberId));
    }

    public static void showTab(Tab.Type type) {
        if (type == Tab.Type.PROFILE) {
            show(ProfileFragment.newInstance(null));
        }
    }

    public static void back() {
        Activity activity = activityRef.get();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            // With an empty back stack nothing is popped, so back never removes the first screen
            // this way.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }
    }

    public static void showProgress() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // The bar is added to the content view once; later calls reuse it.
        if (progress == null) {
            progress = new ProgressBar(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(progress,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // replace adds each new screen's view after the bar, so it must be raised again to show
        // above it.
        progress.bringToFront();
        progress.setVisibility(View.VISIBLE);
    }

    public static void hideProgress() {
        // Does nothing before the first showProgress.
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
}
