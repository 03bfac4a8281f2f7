package com.naver.glink.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.stubs.CafeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start, as a host app (a game) does it, under Robolectric as the Android host and against
 * the stand-in cafe server: a plain Activity calls Glink.start, and this prints what the article
 * screen shows, first the native screen, then the WebView screen. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static final int CAFE_ID = 10;
    static final int ARTICLE_ID = 2;

    /** The host app's part: its Activity starts the SDK. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Glink.start(this, CAFE_ID, "consumer-key", ARTICLE_ID);
        }
    }

    @Test
    public void run() throws Exception {
        // The server is started and its URL set before any Activity is built, because SdkCore
        // reads the host setting only when Glink.start creates it.
        CafeServer server = CafeServer.start(CAFE_ID);
        System.setProperty(SdkCore.HOST_SETTING, server.url());

        // Each call with a view id builds a new GameActivity, so the SDK starts again with a new
        // core and loads the cafe again.
        ListView list = (ListView) waitFor(android.R.id.list);
        // With 0 no Activity is built; this only runs the main looper for about a second so the
        // article's answers arrive.
        waitFor(0);
        // Row 0 is the article; every later row is a comment.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (position == 0) {
                System.out.println("Article: " + text(row, R.id.subject) + " by " + text(row, R.id.writer));
                System.out.println("  " + text(row, R.id.contents));
                System.out.println("  " + text(row, R.id.like));
            } else {
                System.out.println("Comment by " + text(row, R.id.writer) + ": " + text(row, R.id.content)
                        + " (" + text(row, R.id.reply) + ")");
            }
        }

        // Set before the next waitFor, which starts the host app again, so the second start opens
        // the article in a WebView.
        System.setProperty(TabNavigator.WEB_VIEW_ARTICLE_SETTING, "true");
        WebView webView = (WebView) waitFor(R.id.web_view);
        waitFor(0);
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("  with headers: " + shadowOf(webView).getLastAdditionalHttpHeaders());
        // Acts as if the page asked for comment page 1; the wait that follows lets the answer
        // reach the WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "glink://readComments?page=1");
        waitFor(0);
        System.out.println("The page asks glink://readComments?page=1 and gets: " + shadowOf(webView).getLastLoadedUrl());
        server.stop();
    }

    /** Starts the host app when given a view id and returns that view once shown; waits a second for 0. */
    private static View waitFor(int id) throws InterruptedException {
        // An id of 0 builds no Activity.
        Activity activity = id == 0 ? null : Robolectric.buildActivity(GameActivity.class).setup().get();
        for (int wait = 0; wait < 50; wait++) {
            // idleFor moves the paused main looper's clock, and the sleep gives the server and
            // Volley's threads real time: 50 rounds of 20 ms is about one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (activity != null && activity.findViewById(id) != null) {
                return activity.findViewById(id);
            }
        }
        // Null when the view does not show within about a second.
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
