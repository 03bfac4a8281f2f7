/*
 * Drives the article screen through its UI under Robolectric. Each test opens an article with
 * Glink.start and waits through Net.await until an ArticleFragment is on top and its list holds
 * enough rows. It then clicks views and answers dialogs through the Net helpers while checking
 * rows, toasts and recorded server calls. Row 0 of the list adapter is the article and later rows
 * are its comments; clicking a comment turns the same list into that comment's reply thread, with
 * the comment at row 0.
 */
package com.naver.glink.android.sdk.ui.article;

import static com.naver.glink.android.sdk.Net.CAFE_ID;
import static com.naver.glink.android.sdk.Net.activity;
import static com.naver.glink.android.sdk.Net.await;
import static com.naver.glink.android.sdk.Net.confirm;
import static com.naver.glink.android.sdk.Net.pull;
import static com.naver.glink.android.sdk.Net.server;
import static com.naver.glink.android.sdk.Net.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.Net;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.stubs.SignInService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;


@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {

    @Before
    public void setUp() throws Exception {
        Net.start();
    }

    @After
    public void tearDown() {
        Net.stop();
    }

    /**
     * Reads the adapter of whichever ArticleFragment top returns, so it can only be called once
     * such a fragment is shown.
     */
    private static ListAdapter rows() {
        return top(ArticleFragment.class).getListAdapter();
    }

    /**
     * Builds a fresh view for the position with no view to recycle, so each call reflects the
     * adapter's current data rather than a view already on screen.
     */
    private static View row(int position) {
        return rows().getView(position, null, top(ArticleFragment.class).getListView());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View screen(int id) {
        return top(ArticleFragment.class).getView().findViewById(id);
    }

    /**
     * The row count includes the article row: open(2, 3) waits for the article plus two comments.
     */
    private static void open(int articleId, final int rows) {
        Glink.start(activity, CAFE_ID, "consumer-key", articleId);
        await(() -> top(ArticleFragment.class) != null && rows().getCount() >= rows);
    }

    /**
     * The count is a total since the test began, so callers pass the number seen before an action
     * plus the calls that action should cause.
     */
    private static void waitForCalls(final int calls) {
        await(() -> server.calls.size() >= calls);
        await(() -> true);
    }

    /**
     * Takes the dialog Net.dialog(null) returns, clicks the item at that position, and waits for
     * the dialog to close before the next step.
     */
    private static void pick(int item) {
        AlertDialog dialog = Net.dialog(null);
        shadowOf(dialog).clickOnItem(item);
        await(() -> !dialog.isShowing());
    }

    private static void typeComment(String content) {
        // The input appears only after a click or a sign-in, so the helper waits for it to be
        // visible before typing.
        await(() -> top(CommentInputFragment.class) != null && top(CommentInputFragment.class).isVisible());
        View input = top(CommentInputFragment.class).getView();
        ((EditText) input.findViewById(R.id.comment_input)).setText(content);
        input.findViewById(R.id.comment_save).performClick();
    }

    @Test
    public void openingShowsTheArticleCommentsBadgesAndLikesThenRefreshesAndGoesBack() {
        open(2, 3);
        View article = row(0);
        assertEquals("Hello", text(article, R.id.subject));
        assertEquals("Hello, everyone.", text(article, R.id.contents));
        assertEquals(View.GONE, article.findViewById(R.id.badge).getVisibility());
        // The like label is filled in after the article shows, so the test waits for "Like 0"
        // rather than asserting it at once.
        await(() -> text(row(0), R.id.like).equals("Like 0"));
        View staff = row(1);
        assertEquals("Welcome aboard!", text(staff, R.id.content));
        // Staff and master writers get their own badge drawables, checked by resource id, while
        // the article row's badge is hidden.
        ImageView staffBadge = (ImageView) staff.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, staffBadge.getVisibility());
        assertEquals(R.drawable.gl_ls_icon_staff_small, shadowOf(staffBadge.getDrawable()).getCreatedFromResId());
        ImageView masterBadge = (ImageView) row(2).findViewById(R.id.badge);
        assertEquals(R.drawable.gl_ls_icon_master_small, shadowOf(masterBadge.getDrawable()).getCreatedFromResId());

        // A pull to refresh must cause three calls, the first of which reloads article 2.
        int calls = server.calls.size();
        pull(screen(R.id.swipe_refresh_layout));
        waitForCalls(calls + 3);
        assertEquals("/plug/articles/2", server.calls.get(calls).path);

        screen(R.id.back).performClick();
        await(() -> top(ArticleFragment.class) == null);
    }

    @Test
    public void aFailedLoadShowsTheServersMessage() {
        // Article 99 does not exist, so the error view shows the message the server sent.
        Glink.start(activity, CAFE_ID, "consumer-key", 99);
        await(() -> top(ArticleFragment.class) != null && screen(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("The article does not exist.", ((TextView) screen(R.id.error)).getText().toString());
    }

    @Test
    public void writingACommentSignsInFirstThenAppendsItAndScrollsToIt() {
        open(2, 3);
        // Signed out, the comment button first asks for sign-in. Confirming signs in and opens the
        // input, and the saved comment becomes row 3 and is selected.
        screen(R.id.comment_write).performClick();
        confirm("Please sign in first.");
        typeComment("First!");
        await(() -> rows().getCount() == 4);
        assertEquals("First!", text(row(3), R.id.content));
        assertEquals(3, top(ArticleFragment.class).getListView().getSelectedItemPosition());
        assertTrue(LoginHelper.getInstance().isLogin(activity));
    }

    @Test
    public void withoutPermissionTheArticlesTextOrTheGenericMessageShows() {
        // Signed in with the default account, article 1 refuses comments with a message of its
        // own. As "stranger" on article 2, both the comment button and the like give refusal
        // dialogs.
        LoginHelper.getInstance().login(activity, null);
        open(1, 2);
        screen(R.id.comment_write).performClick();
        confirm("Only staff can comment on notices.");

        SignInService.setAccount("stranger");
        LoginHelper.getInstance().login(activity, null);
        open(2, 3);
        screen(R.id.comment_write).performClick();
        confirm("You cannot write comments here.");
        row(0).findViewById(R.id.like).performClick();
        confirm("You do not have permission.");
    }

    @Test
    public void aReplyThreadChainsAShortPageWithTheOneBeforeAndOwnRepliesAreEditedAndDeleted() {
        LoginHelper.getInstance().login(activity, null);
        open(2, 3);
        // Clicking comment row 1 turns the list into its thread: the comment itself followed by
        // replies 1 to 12, 13 rows in all.
        row(1).performClick();
        await(() -> rows().getCount() == 13);
        assertEquals("Welcome aboard!", text(row(0), R.id.content));
        assertEquals("Reply 1", text(row(1), R.id.content));
        assertEquals("Reply 12", text(row(12), R.id.content));

        // Only the reply written by the signed-in user, at row 2, shows the edit button.
        View own = row(2);
        assertEquals(View.VISIBLE, own.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.edit).getVisibility());
        own.findViewById(R.id.edit).performClick();
        typeComment("Reply two");
        await(() -> text(row(2), R.id.content).equals("Reply two"));

        // Deleting row 2 shifts reply 3 up into its place, leaving 12 rows.
        row(2).findViewById(R.id.delete).performClick();
        confirm("Delete it?");
        await(() -> rows().getCount() == 12);
        assertEquals("Reply 3", text(row(2), R.id.content));

        // Replying to reply 1 prefixes the text with a mention of its writer, @Master, and the
        // reply is appended at the end.
        row(1).findViewById(R.id.reply).performClick();
        typeComment("Hi");
        await(() -> rows().getCount() == 13);
        assertEquals("@Master Hi", text(row(12), R.id.content));
    }

    @Test
    public void signingInInAReplyThreadReloadsItsRepliesAndOpensTheInput() {
        open(2, 3);
        row(1).performClick();
        await(() -> rows().getCount() == 13);
        int calls = server.calls.size();
        // The second click, on the first reply, needs sign-in. Once signed in, the next two calls
        // reload article 2 and then the replies of comment 2.
        row(1).performClick();
        confirm("Please sign in first.");
        await(() -> top(CommentInputFragment.class) != null && top(CommentInputFragment.class).isVisible());
        waitForCalls(calls + 2);
        assertEquals("/plug/articles/2", server.calls.get(calls).path);
        assertEquals("/plug/articles/2/comments/2/replies", server.calls.get(calls + 1).path);
    }

    @Test
    public void aCommentsAnswerWithoutSuccessLeavesLaterLoadsWorking() throws Exception {
        open(2, 3);
        // A second server on a free port answers every path with status 200 and the body
        // {"success":false}, whose length is 17 bytes.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 17);
            exchange.getResponseBody().write("{\"success\":false}".getBytes());
            exchange.close();
        });
        refusing.start();
        // The API host points at that server for one reloadComments call and is switched back
        // right after, without waiting for that call.
        SdkCore.getInstance().hosts.api = "http://127.0.0.1:" + refusing.getAddress().getPort();
        top(ArticleFragment.class).reloadComments(1, 1);
        SdkCore.getInstance().hosts.api = server.url();
        int calls = server.calls.size();
        // Calls reloadComments again on each poll until a call reaches the main server, which
        // shows that the failed answer did not stop later loads.
        await(() -> {
            top(ArticleFragment.class).reloadComments(1, 1);
            return server.calls.size() > calls;
        });
        refusing.stop(0);
        assertEquals("/plug/articles/2/comments", server.calls.get(calls).path);
    }

    @Test
    public void aWritersNameOpensTheProfileAfterSigningIn() {
        open(2, 3);
        // Tapping a writer's name needs sign-in first and then opens that writer's profile,
        // checked by the nickname Staff.
        row(1).findViewById(R.id.writer).performClick();
        confirm("Please sign in first.");
        await(() -> top(ProfileFragment.class) != null
                && text(top(ProfileFragment.class).getView(), R.id.nickname).equals("Staff"));
    }

    @Test
    public void likeFollowsTheServersStateAndTheWriterEditsTheArticle() {
        LoginHelper.getInstance().login(activity, null);
        open(2, 3);
        // The like label follows the server's answer: one tap gives "Liked 1" and the next gives
        // "Like 0".
        row(0).findViewById(R.id.like).performClick();
        await(() -> text(row(0), R.id.like).equals("Liked 1"));
        row(0).findViewById(R.id.like).performClick();
        await(() -> text(row(0), R.id.like).equals("Like 0"));

        // For the writer, item 0 of the more menu edits and item 1 deletes. The edit form is
        // waited for until its subject has been filled from the server.
        row(0).findViewById(R.id.more).performClick();
        pick(0);
        await(() -> top(WriteFragment.class) != null
                && ((EditText) top(WriteFragment.class).getView().findViewById(R.id.subject)).length() > 0);
        View write = top(WriteFragment.class).getView();
        ((EditText) write.findViewById(R.id.contents)).setText("Edited.");
        write.findViewById(R.id.save).performClick();
        await(() -> top(WriteFragment.class) == null && text(row(0), R.id.contents).equals("Edited."));

        row(0).findViewById(R.id.more).performClick();
        pick(1);
        confirm("Delete it?");
        await(() -> top(ArticleFragment.class) == null);
        // After deletion, the article request returns no subject.
        assertNull(Net.send(GRequests.articleRequest(2)).response.subject);
    }

    @Test
    public void othersReportTheArticleAfterSigningIn() {
        open(1, 2);
        // For a user who did not write the article, item 0 of the more menu reports it, which asks
        // for sign-in and then for confirmation.
        row(0).findViewById(R.id.more).performClick();
        pick(0);
        confirm("Please sign in first.");
        confirm("Report this article?");
        await(() -> "The article was reported.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
