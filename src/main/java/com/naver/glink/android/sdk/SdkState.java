package com.naver.glink.android.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient.CustomViewCallback;

import com.squareup.otto.Bus;

import java.util.Collections;
import java.util.Map;

/**
 * The SDK's state shared by its screens: the theme, and the event bus on which the screens hear
 * each other. An UpdateEvent tells the screens that the SDK's state (the sign-in) changed.
 */
public class SdkState {
    /**
     * Otto's default bus may only be used from the main thread.
     */
    private static final Bus BUS = new Bus();
    private static final Theme THEME = new Theme();
    private static View customView;
    private static CustomViewCallback customViewCallback;

    public static class UpdateEvent {
    }

    public static class Theme {
        /** The theme colour: refresh spinners and themed buttons. */
        public int color = Color.rgb(0x2e, 0x7d, 0x32);

        /** Sets the drawable as the view's background, tinted with the theme colour. */
        public void setThemedBackground(View view, int drawable) {
            view.setBackgroundResource(drawable);
            // mutate keeps the tint off other views that share the same drawable's state.
            view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static Theme theme() {
        return THEME;
    }

    public static Bus bus() {
        return BUS;
    }

    /** What the article page is asked for besides the article: the theme colour. */
    public static Map<String, String> getRequestOption() {
        // The mask drops the alpha byte; the default colour gives "#2E7D32".
        return Collections.singletonMap("themeColor", String.format("#%06X", THEME.color & 0xFFFFFF));
    }

    /** Shows a page's full-screen view (a video) over the Activity, until hideCustomView. */
    public static void showCustomView(Activity activity, View view, CustomViewCallback callback) {
        // Hiding first keeps at most one custom view shown, and tells the previous callback it is
        // gone.
        hideCustomView(activity);
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hideCustomView(Activity activity) {
        if (customView != null) {
            ((ViewGroup) customView.getParent()).removeView(customView);
            // Cleared before the callback, so a callback that calls hideCustomView again finds
            // nothing to remove.
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }
}
