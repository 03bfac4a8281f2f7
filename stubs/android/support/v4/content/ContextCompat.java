package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat (stubs/): the support library is not served.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Needs API 23; the support library also covers older levels, where it reads the colour
        // without a theme.
        return context.getResources().getColor(id, context.getTheme());
    }
}
