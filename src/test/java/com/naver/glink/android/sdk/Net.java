package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.stubs.CafeServer;
import com.naver.glink.stubs.SignInService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: the stand-in server, the SDK's core pointed at it, and waits for answers. */
public class Net {
    /**
     * The same id starts the server and the SDK's core, so the two agree.
     */
    public static final int CAFE_ID = 10;

    public static CafeServer server;
    public static Activity activity;
    private static ActivityController<Activity> controller;

    /** Starts the server and the SDK's core; the next sign-in is gamer1's. */
    public static void start() throws Exception {
        SignInService.setAccount("gamer1");
        server = CafeServer.start(CAFE_ID);
        // The host is set before SdkCore.init, so the SDK's requests go to this server.
        System.setProperty(SdkCore.HOST_SETTING, server.url());
        // setup() drives the Activity up to resumed, so screens shown on it join the bus.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        SdkCore.init(activity, CAFE_ID, "consumer-key");
    }

    /** Ends the Activity, so that its screens leave the event bus, and stops the server. */
    public static void stop() {
        // Pausing first makes each BaseFragment unregister from the bus in onPause.
        controller.pause().stop().destroy();
        server.stop();
    }

    public static class Result<T> {
        public T response;
        public VolleyError error;
        /**
         * Set last in both callbacks, and await() polls it.
         */
        public boolean done;
    }

    public static <T extends Response> Result<T> send(Request<T> request) {
        final Result<T> result = new Result<>();
        request.execute(activity, new RequestListener<T>() {
            @Override
            public void onSuccess(T response) {
                result.response = response;
                result.done = true;
            }

            @Override
            public void onFailure(T response, VolleyError error) {
                result.response = response;
                result.error = error;
                result.done = true;
            }
        });
        // Waits for either callback, so a failure returns too, with its error set.
        await(() -> result.done);
        return result;
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) {
        // Ten seconds at 20 ms a turn is about 500 turns.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // An AssertionError is not an Exception, so the timeout passes the catch below
                // unwrapped.
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                // idleFor moves the looper's clock on and runs what falls due. The sleep gives the
                // network threads real time to answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Only exceptions thrown by the condition are wrapped here.
            throw new AssertionError(e);
        }
    }

    /** The newest fragment of the type in the Activity, or null. */
    public static <T extends Fragment> T top(Class<T> type) {
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // Searches from the end, so the newest match is found first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i))) {
                return type.cast(fragments.get(i));
            }
        }
        return null;
    }

    /** Waits for the newest dialog to show, checking its message unless null. */
    public static AlertDialog dialog(String message) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (message != null) {
            // getMessage gives a CharSequence, and String.valueOf makes a missing message compare
            // as "null".
            assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        }
        return dialog;
    }

    /** Answers the newest dialog, which shows the message, with its OK button. */
    public static void confirm(String message) {
        AlertDialog dialog = dialog(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only once the dialog has closed.
        await(() -> !dialog.isShowing());
    }

    /** Pulls the view down, as a finger does. */
    public static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        // A 390 px drag straight down, from y 10 to y 400 at x 100. All three events share one
        // timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** The parameters of the server's last call on this path. */
    public static CafeServer.Call last(String path) {
        // Searches from the newest call back, and throws when the path was never called.
        for (int i = server.calls.size() - 1; i >= 0; i--) {
            if (server.calls.get(i).path.equals(path)) {
                return server.calls.get(i);
            }
        }
        throw new AssertionError("no call on " + path);
    }
}
