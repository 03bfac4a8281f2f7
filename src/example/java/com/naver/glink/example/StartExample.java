package com.naver.glink.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.c;
import com.naver.glink.stubs.CafeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as a host app (a game) does it, under Robolectric as the Android host and against
 * the stand-in cafe server: a plain Activity calls Glink.start, and this prints what the article
 * screen shows. Run it with the command in the README.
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
        CafeServer server = CafeServer.start(CAFE_ID);
        System.setProperty(c.HOST_SETTING, server.url());
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ListView list = null;
        for (int wait = 0; wait < 500 && (list == null || list.getAdapter().getCount() < 2 || wait < 50); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = (ListView) activity.findViewById(android.R.id.list);
        }
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            android.view.View row = list.getAdapter().getView(position, null, list);
            if (position == 0) {
                System.out.println("Article: " + text(row, R.id.subject) + " by " + text(row, R.id.writer));
                System.out.println("  " + text(row, R.id.contents));
                System.out.println("  " + text(row, R.id.like));
            } else if (row.findViewById(R.id.content) != null) {
                System.out.println("Comment by " + text(row, R.id.writer) + ": " + text(row, R.id.content)
                        + " (" + text(row, R.id.reply) + ")");
            }
        }
        server.stop();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
