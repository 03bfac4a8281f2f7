package com.naver.glink.android.sdk.ui.article;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Callbacks;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkState;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.naver.glink.android.sdk.util.UriUtils;
import com.naver.glink.android.sdk.util.LinkOpener;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.api.response.ArticleMedia;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.Dialogs;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerDialog;
import com.naver.glink.android.sdk.ui.viewer.MediaViewerHelper;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewArticleFragment extends BaseFragment {

    private static final String LOG_TAG = WebViewArticleFragment.class.getSimpleName();

    /**
     * Delay before the handler acts on a queued MSG_RELOAD_COMMENT message. A newer request within
     * this 100 ms window replaces the older one, because each enqueue first removes pending
     * messages of that kind.
     */
    private static final long MESSAGE_DELAY_MS = 100;

    private WebView webView;

    private int articleId;

    private CommentDialogFragment commentDialog;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View commentButton;

    private View backButton;

    /**
     * True from view creation until the first page passes 50% progress or finishes. While it is
     * true, onPageStarted shows the navigator's progress indicator, so loads started later,
     * including reload(), do not show it.
     */
    private boolean pageLoading;

    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";

    /**
     * Created together with the fragment, so the no-argument Handler constructor binds it to the
     * Looper of the thread that constructs the fragment. It keeps only a weak reference, so queued
     * messages do not hold the fragment.
     */
    private ArticleHandler uiHandler = new ArticleHandler(this);

    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    /**
     * Cached result of the metadata request in runIfCafeMember. It stays null until the first
     * successful fetch and is never cleared in this class, so membership and comment-write
     * permission are fetched once per fragment instance.
     */
    private Responses.ArticleMetaDataResponse articleMetaData;

    /**
     * Stores the id in the arguments bundle, where onCreate reads it back. If no arguments are
     * set, articleId stays 0.
     */
    public static WebViewArticleFragment newInstance(int articleId) {
        WebViewArticleFragment fragment = new WebViewArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    private Request<Response> createArticleRequest() {
        return Requests.articleRequest(articleId, SdkState.getRequestOption());
    }

    private void handleUri(final Uri uri) {
        if (uri == null) {
            return;
        }
        final String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // Any host other than createComment or updateComment, unknown ones included, queues a
        // delayed close of the comment dialog. Those two instead queue a delayed open through
        // saveComment, and because both paths use the same message kind, the later request wins.
        List<String> hosts = Arrays.asList("createComment", "updateComment");
        if (!hosts.contains(host)) {
            reloadArticle(true);
        }
        int menuId = -1;
        switch (host) {
            case "updateArticle":
                menuId = 1;
                break;
            case "deleteArticle":
                menuId = 2;
                break;
            case "readComments":
                menuId = 3;
                break;
            case "createComment":
                menuId = 4;
                break;
            case "updateComment":
                menuId = 5;
                break;
            case "deleteComment":
                menuId = 6;
                break;
            case "back":
                menuId = 7;
                break;
            case "joinCafe":
                menuId = 8;
                break;
            case "login":
                menuId = 9;
                break;
            case "showArticlePhotoList":
                menuId = 10;
                break;
            case "goProfile":
                menuId = 11;
                break;
            case "likeIt":
                menuId = 0;
                break;
            case "voteSuccess":
                menuId = 12;
                break;
            default:
                Log.d(LOG_TAG, "host: " + host + "에 대한 처리가 없습니다.");
        }

        switch (menuId) {
            case 0:
                likeArticle();
                break;
            case 1:
                ArticleEditor.edit(this, articleId);
                break;
            case 2:
                ArticleEditor.delete(this, articleId, false);
                break;
            // A missing or non-numeric page parameter ends the command without sending a request.
            case 3: {
                Integer page = parseIntParameter(uri, "page");
                if (page == null) {
                    break;
                }
                loadComments(page);
                break;
            }
            // refCommentId is optional and defaults to -1. If it is present but not an integer,
            // such as refCommentId=abc, the whole command is dropped rather than posting a
            // top-level comment. The dialog opens through the delayed path.
            case 4: {
                int refCommentId = -1;
                if (!TextUtils.isEmpty(uri.getQueryParameter("refCommentId"))) {
                    Integer refId = parseIntParameter(uri, "refCommentId");
                    if (refId == null) {
                        break;
                    }
                    refCommentId = refId;
                }

                String targetMemberId = null;
                if (!TextUtils.isEmpty(uri.getQueryParameter("targetMemberId"))) {
                    targetMemberId = uri.getQueryParameter("targetMemberId");
                }
                Comment comment = Comment.newComment(-1, articleId, refCommentId, targetMemberId);
                saveComment(comment, true);
                break;
            }
            // Editing needs a numeric commentId. The content parameter is passed as is and is null
            // when absent.
            case 5: {
                Integer commentId = parseIntParameter(uri, "commentId");
                if (commentId == null) {
                    break;
                }
                String content = uri.getQueryParameter("content");
                Comment comment = Comment.newComment(commentId, articleId);
                comment.content = content;
                saveComment(comment, true);
                break;
            }
            // Deletion only runs after the user confirms, and the parsed id is kept final for use
            // inside the listener.
            case 6: {
                final Integer deleteCommentId = parseIntParameter(uri, "commentId");
                if (deleteCommentId == null) {
                    break;
                }
                Dialogs.showConfirm(
                        getFragmentManager(),
                        getString(R.string.delete_confirm_message),
                        new Dialogs.OnConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        deleteComment(Comment.newComment(deleteCommentId, articleId));
                    }
                });
                break;
            }
            case 7:
                TabNavigator.back();
                break;
            case 8:
                TabNavigator.showTab(Tab.Type.PROFILE);
                break;
            case 9:
                LoginHelper.getInstance().login(getActivity(), LoggedInListener.reloadArticleListener(this));
                break;
            // The viewer opens at index within the list built from repeated imgUrl parameters.
            // With three imgUrl values, an index from 0 to 2 opens the viewer, while 3 or -1 does
            // nothing.
            case 10: {
                Integer index = parseIntParameter(uri, "index");
                if (index == null) {
                    break;
                }
                MediaViewerDialog.From from = MediaViewerDialog.From.ARTICLE;
                List<ArticleMedia> media = ArticleMedia.from(uri.getQueryParameters("imgUrl"));
                if (media == null || index < 0 || index >= media.size()) {
                    break;
                }
                MediaViewerHelper.show(getActivity().getFragmentManager(), from, media, index);
                break;
            }
            // Boolean.valueOf gives true only for a case-insensitive "true", so a missing or other
            // isWriter value gives false.
            case 11:
                goToProfile(uri.getQueryParameter("userId"), Boolean.valueOf(uri.getQueryParameter("isWriter")));
                break;
            case 12:
                Callbacks.onVoteSuccess(articleId);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null instead of throwing for a missing, empty or non-numeric value. "42" gives 42,
     * "4x" gives null, and "3000000000" also gives null because it overflows int.
     */
    private static Integer parseIntParameter(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * On success, the server's returnValue is inserted verbatim as the argument of the page's
     * removeComment function. A response without success leaves the page unchanged.
     */
    private void deleteComment(final Comment comment) {
        Requests.deleteCommentRequest(comment).execute(getActivity(), new RequestListener<Responses.CommentDeleteResponse>(true) {
            @Override
            public void onSuccess(Responses.CommentDeleteResponse response) {
                handleDeleteResponse(response);
            }

            public void handleDeleteResponse(Responses.CommentDeleteResponse response) {
                if (response.success) {
                    webView.loadUrl(String.format("javascript:removeComment(%s)", response.returnValue));
                }
            }
        });
    }

    /**
     * With delay true, the comment is only queued on uiHandler and returns here with delay false
     * after MESSAGE_DELAY_MS, replacing any pending open or close. With delay false, a logged-out
     * user is asked to log in, and the same comment is retried after login. A logged-in user goes
     * through the membership check, and a new comment is refused with an alert when the metadata
     * says comments cannot be written.
     */
    private void saveComment(final Comment comment, boolean delay) {
        final Context context = getActivity();
        if (delay) {
            uiHandler.removeMessages(ArticleHandler.MSG_RELOAD_COMMENT);
            Message message = Message.obtain(uiHandler, ArticleHandler.MSG_RELOAD_COMMENT, comment);
            uiHandler.sendMessageDelayed(message, MESSAGE_DELAY_MS);
        } else if (!LoginHelper.getInstance().isLogin(context)) {
            LoggedInListener listener = LoggedInListener.retryCommentListener(this, comment);
            LoginHelper.getInstance().builder(context, listener).
                    setMessage(getResources().getString(R.string.require_login_message), null).show();
        } else {
            runIfCafeMember(new Runnable() {
                @Override
                public void run() {
                    if (comment.isNewComment() && !articleMetaData.commentWritable) {
                        Dialogs.showAlert(
                                getFragmentManager(),
                                getString(R.string.comment_write_permission_error)
                        );
                    } else {
                        commentDialog.show(getActivity(), comment, -1);
                    }
                }
            });
        }
    }

    /**
     * Opening a profile requires login. When the user is logged out, the same id and flag are
     * replayed after a successful login.
     */
    private void goToProfile(String id, boolean isWriter) {
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoggedInListener listener = LoggedInListener.goToProfileListener(this, id, isWriter);
            LoginHelper.getInstance().builder(getActivity(), listener).setMessage(getString(R.string.require_login_message), null).show();
        } else {
            TabNavigator.showProfile(id, isWriter);
        }
    }

    /**
     * Only controls the comment dialog; the article itself is not reloaded here. With delay false
     * the dialog closes at once. With delay true a message with no comment is queued, and the
     * handler turns it into a close after MESSAGE_DELAY_MS.
     */
    private void reloadArticle(boolean delay) {
        if (delay) {
            uiHandler.removeMessages(ArticleHandler.MSG_RELOAD_COMMENT);
            Message message = Message.obtain(uiHandler, ArticleHandler.MSG_RELOAD_COMMENT);
            uiHandler.sendMessageDelayed(message, MESSAGE_DELAY_MS);
        } else {
            commentDialog.close();
        }
    }

    /**
     * Runs the action only for cafe members. Without cached metadata, it fetches the metadata
     * first and then calls itself again with the same runnable, so the second pass takes one of
     * the other branches. Non-members get a join prompt that switches to the profile tab, and the
     * runnable is not run.
     */
    private void runIfCafeMember(final Runnable runnable) {
        if (articleMetaData == null) {
            Requests.articleMetaDataRequest(articleId)
                    .execute(getActivity(), new RequestListener<Responses.ArticleMetaDataResponse>(true) {
                        @Override
                        public void onSuccess(Responses.ArticleMetaDataResponse response) {
                            handleMetaDataResponse(response);
                        }

                        @Override
                        public void onFailure(Responses.ArticleMetaDataResponse response, VolleyError volleyError) {
                            handleMetaDataError(response, volleyError);
                        }

                        public void handleMetaDataResponse(Responses.ArticleMetaDataResponse response) {
                            articleMetaData = response;
                            runIfCafeMember(runnable);
                        }

                        // A server error message is shown as an alert. Any other failure,
                        // including a null response, shows a short retry-later toast, and the
                        // action is not run.
                        public void handleMetaDataError(Responses.ArticleMetaDataResponse response, VolleyError volleyError) {
                            if (response != null && response.hasErrorMessage()) {
                                Dialogs.showAlert(getActivity().getFragmentManager(), response.getError().errorMessage);
                            } else {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.retry_after_a_while_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else if (articleMetaData.isCafeMember) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            Dialogs.showConfirm(
                    getActivity().getFragmentManager(),
                    getActivity().getString(R.string.require_join_message), new Dialogs.OnConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    TabNavigator.showTab(Tab.Type.PROFILE);
                }
            });
        }
    }


    /**
     * Fetches one page of comments and passes the returnValue unchanged to the page's listComments
     * function when the response reports success.
     */
    private void loadComments(int page) {
        Requests.commentsRequest(articleId, page).execute(getActivity(), new RequestListener<Responses.CommentsResponse>() {
            public void onSuccess(Responses.CommentsResponse response) {
                handleCommentsResponse(response);
            }

            public void handleCommentsResponse(Responses.CommentsResponse response) {
                if (response.success) {
                    webView.loadUrl(String.format("javascript:listComments(%s)", response.returnValue));
                }
            }
        });
    }

    /**
     * Liking requires login and membership. A logged-out user is asked to log in, and likeArticle
     * runs again after success. On failure, only a server error message is shown, as an alert.
     */
    private void likeArticle() {
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoggedInListener listener = LoggedInListener.likeItListener(this);
            LoginHelper.getInstance().builder(getActivity(), listener).setMessage(
                    getString(R.string.require_login_message),
                    null
            ).show();
        } else {
            runIfCafeMember(new Runnable() {
                @Override
                public void run() {
                    Requests.articleLikesRequest(articleId).execute(getActivity(),
                            new RequestListener<Responses.ArticleLikesResponse>(true) {
                                @Override
                                public void onSuccess(Responses.ArticleLikesResponse response) {
                                    handleLikesResponse(response);
                                }

                                @Override
                                public void onFailure(Responses.ArticleLikesResponse response, VolleyError volleyError) {
                                    handleLikesError(response, volleyError);
                                }

                                public void handleLikesResponse(final Responses.ArticleLikesResponse response) {
                                    if (response.success) {
                                        webView.loadUrl(String.format("javascript:likeIt(%s)", response.returnValue));
                                    }
                                }

                                public void handleLikesError(final Responses.ArticleLikesResponse response, VolleyError volleyError) {
                                    if (response != null && response.hasErrorMessage()) {
                                        Dialogs.showAlert(getFragmentManager(), response.getError().errorMessage);
                                    }
                                }
                            });
                }
            });
        }
    }

    @Subscribe
    public void onSdkEvent(final SdkState.UpdateEvent updated) {
        // SDK update events only close the comment dialog. They do not reload the page.
        reloadArticle(false);
    }

    /**
     * Results whose comment id is not -1 are edits and go to the page's modifyComment function.
     * Failed saves leave the page as it is.
     */
    @Subscribe
    public void onCommentSaved(final CommentDialogFragment.SavedEvent saved) {
        if (saved.response.success) {
            if (saved.comment.id == -1) { // 신규 댓글
                webView.loadUrl(String.format("javascript:addComment(%s)", saved.response.returnValue));
            } else {
                webView.loadUrl(String.format("javascript:modifyComment(%s)", saved.response.returnValue));
            }
        }
    }

    @Subscribe
    public void onArticleWritten(WriteFragment.WriteFinishedEvent written) {
        reload();
    }

    /**
     * The request object supplies only the URL and headers, and the WebView performs the load.
     * With no network, an error view is shown. When the login token needs refreshing, a login runs
     * first, and its listener calls reload again on success.
     */
    @Override
    public void reload() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showError(R.string.network_error);
        } else if (LoginHelper.getInstance().isNeedRefreshToken(getActivity())) {
            LoginHelper.getInstance().login(getActivity(), LoggedInListener.reloadArticleListener(this));
        } else {
            Request<Response> request = createArticleRequest();
            webView.loadUrl(request.getUrl(), request.getHeaders());
        }
    }

    /**
     * Supplies the video loading view, popup windows, progress handling and fullscreen views for
     * the article WebView. As an inner class, it reaches the fragment's activity and pageLoading.
     */
    private class ArticleWebChromeClient extends WebChromeClient {

        private View videoProgressView;

        /**
         * Inflated on the first request and reused for later videos.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (videoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                videoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return videoProgressView;
        }

        /**
         * Accepts any window the page opens by handing back a new WebView that has no parent
         * layout and no clients set. Returning true reports that the window was created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView webView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onHideCustomView() {
            SdkState.hideCustomView(getActivity());
        }

        /**
         * Hides the navigator's progress once the page is past half loaded, for example at 51 but
         * not at 50, which can be before onPageFinished. It also clears pageLoading so the
         * indicator is not shown again.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress > 50) {
                TabNavigator.hideProgress();
                pageLoading = false;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Closes the comment dialog before the page's fullscreen view is handed to SdkState.
            reloadArticle(false);
            SdkState.showCustomView(getActivity(), view, callback);
        }
    }

    /**
     * Replays the action that needed login once login reports success. It is static and holds a
     * weak reference, so a pending login does not keep the fragment alive. If login fails, the
     * fragment is gone, or it has no activity, nothing happens.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {

        private final WeakReference<WebViewArticleFragment> fragmentRef;

        private final Comment comment;

        private final String targetMemberId;

        private final boolean isWriter;

        private final After after;

        /**
         * Chooses the replay: reload the page, reload and reopen the dialog for the stored
         * comment, like again, or open the stored profile.
         */
        enum After {
            RELOAD_ARTICLE, RETRY_COMMENT, LIKE_IT, GO_PROFILE
        }

        /**
         * Used for actions that carry a comment or nothing; the profile fields stay null and
         * false.
         */
        LoggedInListener(After after, WebViewArticleFragment fragment, Comment comment) {
            this.after = after;
            this.fragmentRef = new WeakReference<>(fragment);
            this.comment = comment;
            this.targetMemberId = null;
            this.isWriter = false;
        }

        /**
         * Used for profile navigation; the comment stays null.
         */
        LoggedInListener(After after, WebViewArticleFragment fragment, String targetMemberId, boolean isWriter) {
            this.after = after;
            this.fragmentRef = new WeakReference<>(fragment);
            this.comment = null;
            this.targetMemberId = targetMemberId;
            this.isWriter = isWriter;
        }

        static LoggedInListener reloadArticleListener(WebViewArticleFragment fragment) {
            return new LoggedInListener(After.RELOAD_ARTICLE, fragment, null);
        }

        static LoggedInListener retryCommentListener(WebViewArticleFragment fragment, Comment comment) {
            return new LoggedInListener(After.RETRY_COMMENT, fragment, comment);
        }

        static LoggedInListener goToProfileListener(WebViewArticleFragment fragment, String memberId, boolean isWriter) {
            return new LoggedInListener(After.GO_PROFILE, fragment, memberId, isWriter);
        }

        static LoggedInListener likeItListener(WebViewArticleFragment fragment) {
            return new LoggedInListener(After.LIKE_IT, fragment, null);
        }

        @Override
        public void onLoggedIn(boolean success) {
            if (success) {
                WebViewArticleFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.getActivity() != null) {
                    switch (after) {
                        case RELOAD_ARTICLE:
                            fragment.reload();
                            break;
                        // The comment is retried without delay, so saveComment runs its login and
                        // membership checks again.
                        case RETRY_COMMENT:
                            fragment.reload();
                            fragment.saveComment(comment, false);
                            break;
                        case LIKE_IT:
                            fragment.likeArticle();
                            break;
                        case GO_PROFILE:
                            fragment.goToProfile(targetMemberId, isWriter);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the delayed comment dialog requests from saveComment and reloadArticle. It is static
     * with a weak reference, so queued messages do not keep the fragment alive.
     */
    private static class ArticleHandler extends Handler {

        public static final int MSG_RELOAD_COMMENT = 1;

        private final WeakReference<WebViewArticleFragment> fragmentRef;

        ArticleHandler(WebViewArticleFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * A message whose obj is a Comment opens the dialog for that comment, and one with no obj
         * closes the dialog. Messages that arrive after the fragment has been collected, or that
         * carry another code, are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RELOAD_COMMENT:
                    WebViewArticleFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        Comment comment = (Comment) msg.obj;
                        if (comment == null) {
                            fragment.reloadArticle(false);
                        } else {
                            fragment.saveComment(comment, false);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            articleId = getArguments().getInt(ARG_ARTICLE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view_article, container, false);
    }

    /**
     * The WebView is destroyed on every API level except KitKat (19), where it is left as is.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            if (webView != null) {
                webView.destroy();
            }
        }
        super.onDestroy();
    }

    /**
     * Closes the comment dialog and any fullscreen view, and removes the back stack listener added
     * in onResume, so listeners do not pile up across resume cycles.
     */
    @Override
    public void onPause() {
        super.onPause();
        reloadArticle(false);
        SdkState.hideCustomView(getActivity());
        getActivity().getFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        webView.onPause();
    }

    /**
     * Shows both buttons again, then watches the activity's back stack. While any entry is named
     * CommentInputFragment.COMMENT_BACK_STACK, the back and comment buttons are hidden, and they
     * reappear once that entry is popped. A new listener is built each time, kept in the field so
     * onPause can remove the same one.
     */
    @Override
    public void onResume() {
        webView.onResume();
        backButton.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.VISIBLE);
        final FragmentManager fragmentManager = getActivity().getFragmentManager();
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean isPopUpShown = false;
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                    if (TextUtils.equals(entry.getName(), CommentInputFragment.COMMENT_BACK_STACK)) {
                        isPopUpShown = true;
                        break;
                    }
                }
                backButton.setVisibility(isPopUpShown ? View.GONE : View.VISIBLE);
                commentButton.setVisibility(isPopUpShown ? View.GONE : View.VISIBLE);
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackChangedListener);
        super.onResume();
    }

    /**
     * Sets up the WebView, pull-to-refresh and buttons and creates the comment dialog, and only
     * then calls reload, because reload and the page callbacks use these fields.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the first load so that its onPageStarted shows the progress indicator.
        pageLoading = true;
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ArticleWebChromeClient());
        webView.setWebViewClient(new ArticleWebViewClient());

        // The SDK's agent string is appended to the WebView default rather than replacing it, and
        // only when it is non-empty.
        String userAgent = RequestHelper.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + userAgent);
        }
        // Records where a touch began and compares that position on release. Returning false
        // leaves every event to the WebView, so scrolling and links still work.
        webView.setOnTouchListener(new View.OnTouchListener() {

            float downX;

            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on the page while the comment dialog is showing closes it after the
                    // delay. A tap moves less than 5 pixels on both axes.
                    if (commentDialog.isVisible() &&
                            (Math.abs(downX - event.getX()) < 5 && Math.abs(downY - event.getY()) < 5)) {
                        reloadArticle(true);
                    }
                }
                return false;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(SdkState.theme().color);
        // Closes the comment dialog and reloads the page; the spinner is stopped in
        // onPageFinished.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadArticle(false);
                reload();
            }
        });

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabNavigator.back();
            }
        });

        commentButton = view.findViewById(R.id.comment_write);
        SdkState.theme().setThemedBackground(commentButton, R.drawable.gl_ls_btn_comment_selector);
        // Starts a new top-level comment (id -1) at once, without the delay used for page
        // commands.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(Comment.newComment(-1, articleId), false);
            }
        });

        commentDialog = CommentDialogFragment.newInstance();
        reload();
    }

    /**
     * Tracks load errors and routes link clicks for the article WebView. pageErrorCode is set by
     * onReceivedError and reset on each page start, so onPageFinished shows the error view only
     * for errors in the current load.
     */
    private class ArticleWebViewClient extends WebViewClient {

        static final String ERROR_024_TEXT = "\"error_code\":\"024\"";

        int pageErrorCode = 0;

        /**
         * Becomes nonzero when the error 024 marker is found and a login starts. It blocks repeat
         * logins until a search finds no marker and resets it.
         */
        int findHitCount = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageErrorCode = 0;
            if (pageLoading) {
                TabNavigator.showProgress();
            }
        }

        /**
         * Hides the progress indicator and the refresh spinner after every load. A load without
         * errors shows the content, then searches the page text asynchronously for the error 024
         * marker. The find listener removes itself after its first result.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            TabNavigator.hideProgress();
            pageLoading = false;
            if (pageErrorCode == 0) {
                showContent();
                // A page containing error code 024 starts a new login once.
                webView.setFindListener(new WebView.FindListener() {
                    @Override
                    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                        if (numberOfMatches > 0) {
                            if (findHitCount == 0) {
                                LoginHelper.getInstance().
                                        login(getActivity(), LoggedInListener.reloadArticleListener(WebViewArticleFragment.this));
                                findHitCount++;
                            }
                        } else {
                            findHitCount = 0;
                        }
                        webView.setFindListener(null);
                    }
                });

                view.findAllAsync(ERROR_024_TEXT);
            } else {
                showError(R.string.network_error);
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pageErrorCode = errorCode;
        }

        /**
         * Returns the article id from an http link into the current cafe, or -1. With cafeUrl
         * "mycafe", a link whose path is /mycafe/1234 on the cafe host yields 1234. A link to
         * another cafe, a missing cached cafe response, or digits beyond the int range yield -1.
         * The pattern is searched rather than anchored, so it can match inside a longer URL.
         */
        int findCafeArticleId(String url) {
            int articleId = -1;
            Responses.CafeResponse cafeResponse = CacheRequests.getCafeResponse();
            if (cafeResponse != null) {
                String expr = "http://(m.)?cafe.naver.com/" + cafeResponse.cafeUrl + "/(\\d+)";
                Matcher matcher = Pattern.compile(expr).matcher(url);
                if (matcher.find() && matcher.groupCount() >= 2) {
                    try {
                        articleId = Integer.parseInt(matcher.group(2));
                    } catch (NumberFormatException e) {
                        articleId = -1;
                    }
                }
            }
            return articleId;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (url != null) {
                if (url.startsWith("glink://")) {
                    handleUri(UriUtils.parse(url));
                    handled = true;
                } else if (url.startsWith("http://")) {
                    int articleId = findCafeArticleId(url);
                    if (articleId == -1) {
                        LinkOpener.open(getActivity(), url);
                    } else {
                        TabNavigator.showArticle(articleId);
                    }
                    handled = true;
                } else if (url.startsWith("https://")) {
                    LinkOpener.open(getActivity(), url);
                    handled = true;
                } else if (url.startsWith("intent://")) {
                    LinkOpener.open(getActivity(), url);
                    handled = true;
                }
            }
            return handled;
        }
    }
}
