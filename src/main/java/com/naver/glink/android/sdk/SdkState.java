package com.naver.glink.android.sdk;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import com.squareup.otto.Bus;

/**
 * The SDK's state shared by its screens: the theme, and the event bus on which the screens hear
 * each other. An UpdateEvent tells the screens that the SDK's state (the sign-in) changed.
 */
public class SdkState {
    private static final Bus BUS = new Bus();
    private static final Theme THEME = new Theme();

    public static class UpdateEvent {
    }

    public static class Theme {
        /** The theme colour: refresh spinners and themed buttons. */
        public int color = Color.rgb(0x2e, 0x7d, 0x32);

        /** Sets the drawable as the view's background, tinted with the theme colour. */
        public void setThemedBackground(View view, int drawable) {
            view.setBackgroundResource(drawable);
            view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static Theme theme() {
        return THEME;
    }

    public static Bus bus() {
        return BUS;
    }
}
