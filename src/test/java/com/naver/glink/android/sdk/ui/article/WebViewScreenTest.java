/*
 * Tests the web view form of the article screen, which is switched on by a system property set
 * before Net.start and cleared after Net.stop. The page side is played by the test: page() hands a
 * URL to the screen's WebViewClient as a link the page would follow. script() waits for the
 * screen's reply, a javascript: URL loaded into the WebView, whose start names the page function
 * called. ShadowPageWebView answers find-in-page by fetching the last loaded URL with its headers.
 */
package com.naver.glink.android.sdk.ui.article;

import static com.naver.glink.android.sdk.Net.CAFE_ID;
import static com.naver.glink.android.sdk.Net.activity;
import static com.naver.glink.android.sdk.Net.await;
import static com.naver.glink.android.sdk.Net.confirm;
import static com.naver.glink.android.sdk.Net.dialog;
import static com.naver.glink.android.sdk.Net.pull;
import static com.naver.glink.android.sdk.Net.server;
import static com.naver.glink.android.sdk.Net.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.naver.glink.android.sdk.Callbacks;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.Net;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.stubs.SignInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class WebViewScreenTest {

    @Before
    public void setUp() throws Exception {
        // A JVM-wide property, cleared in tearDown so that later tests in the same JVM do not
        // inherit it.
        System.setProperty(TabNavigator.WEB_VIEW_ARTICLE_SETTING, "true");
        Net.start();
    }

    @After
    public void tearDown() {
        System.clearProperty(TabNavigator.WEB_VIEW_ARTICLE_SETTING);
        Net.stop();
    }

    private static WebView webView() {
        return (WebView) top(WebViewArticleFragment.class).getView().findViewById(R.id.web_view);
    }

    /**
     * ShadowWebView's last loadUrl argument: the article page or the latest javascript: reply.
     */
    private static String loaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static void open(int articleId) {
        // Remembers the fragment on top before starting, so the wait passes only once a different
        // WebViewArticleFragment is on top and a URL has been loaded.
        Fragment before = top(WebViewArticleFragment.class);
        Glink.start(activity, CAFE_ID, "consumer-key", articleId);
        await(() -> top(WebViewArticleFragment.class) != before && loaded() != null);
    }

    /** Acts as the page: a link the page sends, answered by the screen's WebViewClient. */
    private static boolean page(String url) {
        // Returns the result of shouldOverrideUrlLoading, where true means the screen took the URL
        // itself instead of letting the WebView load it.
        boolean handled = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        await(() -> true);
        return handled;
    }

    /** Waits for the page to be sent a script that starts so. */
    private static String script(String start) {
        // Only the last loaded URL is visible, so callers pass a prefix that tells this reply
        // apart from earlier ones, as the like test does with count 0.
        await(() -> loaded().startsWith(start));
        return loaded();
    }

    private static EditText commentInput() {
        await(() -> top(CommentDialogFragment.class) != null && top(CommentDialogFragment.class).isVisible());
        return (EditText) top(CommentDialogFragment.class).getView().findViewById(R.id.comment_input);
    }

    private static void saveComment(String content) {
        commentInput().setText(content);
        top(CommentDialogFragment.class).getView().findViewById(R.id.comment_save).performClick();
    }

    @Test
    public void openingLoadsThePageWithTheRequestsHeadersAndTheSdksAgent() {
        open(2);
        assertTrue(loaded().startsWith(server.url() + "/plug/web/articles/2?"));
        // The theme colour travels in the query, with # encoded as %23.
        assertTrue(loaded().contains("themeColor=%232E7D32"));
        assertNull(shadowOf(webView()).getLastAdditionalHttpHeaders().get("Authorization"));
        page("glink://login");
        await(() -> ("Bearer " + NeoIdSdkManager.getToken()).equals(
                shadowOf(webView()).getLastAdditionalHttpHeaders().get("Authorization")));
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" " + RequestHelper.getUserAgent()));

        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // Error -2, WebViewClient.ERROR_HOST_LOOKUP, arriving between page start and page finish
        // makes the screen show the network message instead of the page.
        client.onPageStarted(webView(), loaded(), null);
        client.onReceivedError(webView(), -2, "failed", loaded());
        client.onPageFinished(webView(), loaded());
        View error = top(WebViewArticleFragment.class).getView().findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The network is not available.", ((TextView) error).getText().toString());
    }

    /** The server no longer knows the token the SDK keeps; the page is loaded again with it. */
    private static void revokeAndReload(WebViewArticleFragment screen) {
        // The expiry Long.MAX_VALUE keeps the SDK from treating the stored token as expired, so
        // the SDK sends it as it stands.
        activity.getSharedPreferences("com.naver.glink.neoid", Context.MODE_PRIVATE).edit()
                .putString("token", "revoked").putLong("expiresAt", Long.MAX_VALUE).commit();
        screen.reload();
        // Nothing renders the page here, so the finish is signalled by hand, and the screen's
        // search of the page then runs through ShadowPageWebView.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), loaded());
    }

    @Test
    public void aPageHoldingError024SignsInOnce() {
        open(2);
        revokeAndReload(top(WebViewArticleFragment.class));
        // The first page that holds the error makes the SDK sign in and load the page again with
        // the new token.
        await(() -> !"revoked".equals(NeoIdSdkManager.getToken()) && ("Bearer " + NeoIdSdkManager.getToken())
                .equals(shadowOf(webView()).getLastAdditionalHttpHeaders().get("Authorization")));
        revokeAndReload(top(WebViewArticleFragment.class));
        assertEquals("a page that keeps the error does not sign in again", "revoked", NeoIdSdkManager.getToken());
    }

    @Test
    public void pullToRefreshClosesTheCommentDialogAndReloads() {
        LoginHelper.getInstance().login(activity, null);
        open(2);
        String article = loaded();
        top(WebViewArticleFragment.class).getView().findViewById(R.id.comment_write).performClick();
        commentInput();
        // The WebView is moved to about:blank so the wait can tell that the refresh loaded the
        // article URL again.
        webView().loadUrl("about:blank");
        pull(top(WebViewArticleFragment.class).getView().findViewById(R.id.swipe_refresh_layout));
        await(() -> top(CommentDialogFragment.class) == null && article.equals(loaded()));
    }

    @Test
    public void aTapOnThePageClosesTheCommentDialogAndAScrollDoesNot() {
        LoginHelper.getInstance().login(activity, null);
        open(2);
        top(WebViewArticleFragment.class).getView().findViewById(R.id.comment_write).performClick();
        commentInput();
        // A pull on the WebView counts as a scroll: after two seconds the comment dialog is still
        // open. A down and up 2 pixels apart counts as a tap and closes it.
        pull(webView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(top(CommentDialogFragment.class) != null);
        webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 102, 12, 0));
        await(() -> top(CommentDialogFragment.class) == null);
    }

    @Test
    public void noNetworkShowsTheNetworkError() {
        // With no active network, the screen shows its error and never calls loadUrl.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Glink.start(activity, CAFE_ID, "consumer-key", 2);
        await(() -> top(WebViewArticleFragment.class) != null
                && top(WebViewArticleFragment.class).getView().findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertNull(loaded());
    }

    @Test
    public void aTokenThatNeedsRefreshingSignsInFirst() {
        // A negative lifetime leaves the stored token needing a refresh. Opening the article
        // refreshes it before loading, so the header carries the new token.
        SignInService.setTokenLifetime(-1);
        LoginHelper.getInstance().login(activity, null);
        SignInService.setTokenLifetime(3600000);
        open(2);
        assertFalse(LoginHelper.getInstance().isNeedRefreshToken(activity));
        assertEquals("Bearer " + NeoIdSdkManager.getToken(), shadowOf(webView()).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void likeSignsInChecksMembershipThenSendsTheLikeToThePage() {
        open(2);
        // Signed out, a like asks for sign-in. The page is then sent likeIt with count 1, and a
        // second like sends count 0 with isReacted false.
        page("glink://likeIt");
        confirm("Sign in to go on.");
        assertEquals("javascript:likeIt({\"count\":1,\"isReacted\":true})", script("javascript:likeIt"));
        page("glink://likeIt");
        assertEquals("javascript:likeIt({\"count\":0,\"isReacted\":false})", script("javascript:likeIt({\"count\":0"));
    }

    @Test
    public void commentsAreListedWrittenEditedAndDeletedThroughThePage() {
        LoginHelper.getInstance().login(activity, null);
        open(2);
        page("glink://readComments?page=1");
        assertTrue(script("javascript:listComments(").contains("Welcome aboard!"));

        // A reply link names the parent comment and the member to mention. The addComment reply
        // then carries parentCommentNo 1 and the mention nickname Staff.
        page("glink://createComment?refCommentId=1&targetMemberId=staff1");
        saveComment("Thanks");
        String added = script("javascript:addComment(");
        await(() -> top(CommentDialogFragment.class) == null);
        assertTrue(added.contains("\"mentionNickname\":\"Staff\"") && added.contains("\"parentCommentNo\":1"));
        // The new comment's number is pulled out of the addComment script with a regex so that the
        // edit and delete links can address it.
        int commentNo = Integer.parseInt(added.replaceAll(".*\"commentNo\":(\\d+).*", "$1"));

        page("glink://updateComment?commentId=" + commentNo + "&content=Thanks!");
        // The content in the edit link fills the input before the user changes it.
        assertEquals("Thanks!", commentInput().getText().toString());
        saveComment("Thanks a lot");
        assertTrue(script("javascript:modifyComment(").contains("Thanks a lot"));

        page("glink://deleteComment?commentId=" + commentNo);
        confirm("Delete it?");
        assertTrue(script("javascript:removeComment(").contains("\"deleted\":true"));
    }

    @Test
    public void theCommentButtonChecksSignInMembershipAndPermission() {
        // As "stranger", commenting asks for sign-in and then for joining, and accepting opens the
        // profile. As "gamer1" on article 1, the refusal dialog shows.
        SignInService.setAccount("stranger");
        open(1);
        View button = top(WebViewArticleFragment.class).getView().findViewById(R.id.comment_write);
        button.performClick();
        confirm("Sign in to go on.");
        confirm("Join the cafe to go on. Open your profile?");
        await(() -> top(ProfileFragment.class) != null);

        SignInService.setAccount("gamer1");
        LoginHelper.getInstance().login(activity, null);
        open(1);
        top(WebViewArticleFragment.class).getView().findViewById(R.id.comment_write).performClick();
        dialog("You cannot write comments here.");
    }

    @Test
    public void pageActionsOpenTheirScreensAndUnknownOnesDoNothing() {
        LoginHelper.getInstance().login(activity, null);
        open(2);
        String article = loaded();
        // Unknown actions, an unparsable page number and an index past the end are all taken
        // without reloading the page or opening the viewer. index is zero-based: with two URLs, 1
        // picks b and 2 is past the end.
        assertTrue(page("glink://nothing?page=1"));
        assertTrue(page("glink://readComments?page=x"));
        assertTrue(page("glink://showArticlePhotoList?index=2&imgUrl=a&imgUrl=b"));
        assertEquals(article, loaded());
        assertNull(activity.getFragmentManager().findFragmentByTag("com.naver.glink.MEDIA_VIEWER_ARTICLE"));

        page("glink://showArticlePhotoList?index=1&imgUrl=a&imgUrl=b");
        await(() -> activity.getFragmentManager().findFragmentByTag("com.naver.glink.MEDIA_VIEWER_ARTICLE") != null);
        MediaViewerDialog viewer = (MediaViewerDialog) activity.getFragmentManager()
                .findFragmentByTag("com.naver.glink.MEDIA_VIEWER_ARTICLE");
        assertEquals("b", String.valueOf(shadowOf((AlertDialog) viewer.getDialog()).getMessage()));
        viewer.dismiss();

        final int[] voted = {0};
        // The vote callback receives the id of the open article, 2.
        Callbacks.setOnVoteListener(articleId -> voted[0] = articleId);
        page("glink://voteSuccess");
        assertEquals(2, voted[0]);

        page("glink://updateArticle");
        await(() -> top(WriteFragment.class) != null);
        TabNavigator.back();
        await(() -> top(WriteFragment.class) == null);

        page("glink://joinCafe");
        await(() -> top(ProfileFragment.class) != null);
        TabNavigator.back();
        await(() -> top(ProfileFragment.class) == null && top(WebViewArticleFragment.class) != null);

        page("glink://goProfile?userId=master1&isWriter=true");
        await(() -> top(ProfileFragment.class) != null);
        TabNavigator.back();
        await(() -> top(ProfileFragment.class) == null && top(WebViewArticleFragment.class) != null);

        // Deleting through the page asks for confirmation and then closes the screen.
        page("glink://deleteArticle");
        confirm("Delete it?");
        await(() -> top(WebViewArticleFragment.class) == null);
    }

    @Test
    public void linksToThisCafesArticlesOpenInTheSdkAndOthersOutside() {
        open(2);
        // A mobile link to an article of cafe 10 opens that article inside the SDK. http and https
        // links leave through an ACTION_VIEW intent, an intent: URL starts its own package, and
        // about:blank is left to the WebView.
        assertTrue(page("http://m.cafe.naver.com/cafe10/1"));
        await(() -> top(WebViewArticleFragment.class) != null && loaded() != null
                && loaded().contains("/plug/web/articles/1?"));

        for (String url : new String[] {"http://example.com/a", "https://example.com/b"}) {
            assertTrue(page(url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        assertTrue(page("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(activity).getNextStartedActivity().getPackage());
        assertFalse(page("about:blank"));
        page("glink://back");
        await(() -> loaded().contains("/plug/web/articles/2?"));
    }
}
