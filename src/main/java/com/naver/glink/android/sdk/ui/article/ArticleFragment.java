/*
 * Shows one article with its comment list, or, when built with a parent comment, that comment's
 * reply thread, in a pull-to-refresh list driven by CommentListAdapter. Loading starts in
 * onViewCreated through loadCafe, which leads to refreshArticle: the article is fetched when
 * missing or forced, then either the top-level comments and like count or the parent's reply pages
 * are requested through a single in-flight comment slot. Writing, liking, profile and report
 * actions first check login; when login is needed, a LoggedInListener replays the action after a
 * forced reload. Results from other screens and requests arrive as bus events (@Subscribe) and are
 * applied to the adapter, and the like and save handlers ignore events for other article ids.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkState;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.api.GResponses.LikeCountResponse;
import com.naver.glink.android.sdk.api.GResponses.LikeResponse;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.LikeRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.Dialogs;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment.ItemClickedEvent;
import com.naver.glink.android.sdk.ui.article.holder.CommentViewHolder;
import com.naver.glink.android.sdk.ui.article.holder.ContentViewHolder;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArticleFragment extends BaseFragment {
    /**
     * Argument keys. The like, comment-writable, auth text and member level values are only
     * written when newInstance gets an article, and the parent comment travels as a JSON string.
     */
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";
    private static final String ARG_IS_LIKEABLE = "com.naver.glink.ARG_IS_LIKEABLE";
    private static final String ARG_IS_COMMENT_WRITABLE = "com.naver.glink.ARG_IS_COMMENT_WRITABLE";
    private static final String ARG_COMMENT_AUTH_DESC = "com.naver.glink.ARG_COMMENT_AUTH_DESC";
    private static final String ARG_CAFE_MEMBER_LEVEL = "com.naver.glink.ARG_CAFE_MEMBER_LEVEL";
    private static final String ARG_PARENT_COMMENT_JSON = "com.naver.glink.ARG_PARENT_COMMENT_JSON";
    private static final String ARG_SHOW_COMMENT_EDIT = "com.naver.glink.ARG_SHOW_COMMENT_EDIT";

    /**
     * Id sent with every article, comment, like and report request made here.
     */
    private int articleId;
    /**
     * Null until the article request succeeds; while null, the permission getters fall back to the
     * argument defaults below.
     */
    private ArticleResponse article;
    /**
     * Defaults read from the arguments in onCreate (false, false, "" and -1 when absent); they
     * count only until the article loads, except commentAuthDesc, which writeComment keeps using
     * in reply threads.
     */
    private boolean likeableByDefault;
    private boolean commentWritableByDefault;
    private String commentAuthDesc;
    private int cafeMemberLevel;
    /**
     * When true, onResume opens the comment editor once and clears this flag.
     */
    private boolean showCommentEdit;
    /**
     * Non-null switches the fragment to a reply thread: replies load instead of comments, the
     * write button stays hidden and getParentCommentNo passes this comment's number into new
     * comments and reply requests.
     */
    private CommonComment parentComment;

    /**
     * The single running comments or replies request, or null when none runs; requestComments
     * drops new requests while it is set, and a forced refreshArticle cancels it.
     */
    private Request<CommentsResponse> commentRequest;
    private CommentListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View backButton, writeButton;
    private CommentInputFragment commentPopup;
    /**
     * Created in each onResume and removed in onPause, so it only reacts to back-stack changes
     * while the fragment is resumed.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Reply page held back by requestComments while the previous page loads; merged into the next
     * result, then cleared.
     */
    private List<CommonComment> pendingComments;

    /**
     * Opens the article with no seeded permissions, no parent comment and no editor; until the
     * article loads, the fallback permission values read as false.
     */
    public static ArticleFragment newInstance(int articleId) {
        return newInstance(articleId, null, null, false);
    }

    /**
     * The article, when given, only seeds the fallback permission fields; the fragment still
     * fetches the article itself. parentComment is serialized with toJsonString here and parsed
     * back with Gson in onCreate.
     */
    public static ArticleFragment newInstance(int articleId, ArticleResponse article,
                                              CommonComment parentComment, boolean showCommentEdit) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        if (article != null) {
            args.putBoolean(ARG_IS_LIKEABLE, article.isLikeable);
            args.putBoolean(ARG_IS_COMMENT_WRITABLE, article.isCommentWritable);
            args.putString(ARG_COMMENT_AUTH_DESC, article.commentAuthDesc);
            args.putInt(ARG_CAFE_MEMBER_LEVEL, article.cafeMemberLevel);
        }
        if (parentComment != null) {
            args.putString(ARG_PARENT_COMMENT_JSON, parentComment.toJsonString());
        }
        args.putBoolean(ARG_SHOW_COMMENT_EDIT, showCommentEdit);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Level 99 shows the staff icon and 999 the master icon; every other level hides the badge
     * with GONE, so it takes no space in the row.
     */
    public static void setBadge(ImageView badge, int cafeMemberLevel) {
        switch (cafeMemberLevel) {
            case 99:
                badge.setImageResource(R.drawable.gl_ls_icon_staff_small);
                badge.setVisibility(View.VISIBLE);
                break;
            case 999:
                badge.setImageResource(R.drawable.gl_ls_icon_master_small);
                badge.setVisibility(View.VISIBLE);
                break;
            default:
                badge.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Runs a comments or replies request through the single commentRequest slot and hands the
     * result to the adapter. A call made while the slot is busy is dropped, not queued, so a load
     * that must replace a running one has to go through refreshArticle with force.
     */
    private void requestComments(Request<CommentsResponse> commentRequest) {
        // skip a request if already another one is running
        if (this.commentRequest == null) {
            this.commentRequest = commentRequest;
            this.commentRequest.execute(getActivity(), new RequestListener<CommentsResponse>() {
                @Override
                public void onSuccess(CommentsResponse response) {
                    // Any answer frees the slot, so an answer without a result does not block
                    // later loads.
                    ArticleFragment.this.commentRequest = null;
                    if (response.success || response.result != null) {
                        CommentsResponse.Result result = response.result;
                        // A reply page with fewer than 10 entries that is not the last request is
                        // held in pendingComments while the previous page loads, so a thread
                        // opened on a short last page still fills the list; the slot is already
                        // free, so the chained request is not skipped.
                        if (hasParentComment() && !result.isLastRequest() && result.commentList.size() < CommentRequests.PAGE_SIZE) {
                            // too few replies on this page: keep them and load the previous page as well
                            pendingComments = response.result.commentList;
                            loadReplies(response.result.pageModel.prevPage);
                        } else {
                            // Held replies from the later page go after this page's entries,
                            // keeping page order: for example 10 replies from prevPage plus 3 held
                            // ones give 13 rows, the held 3 last.
                            if (pendingComments != null) {
                                result.commentList.addAll(pendingComments);
                                pendingComments = null;
                            }
                            adapter.setComments(result);
                        }
                    }
                }

                @Override
                public void onFailure(CommentsResponse response, VolleyError error) {
                    // The slot is freed on failure too; the list keeps what it showed before.
                    ArticleFragment.this.commentRequest = null;
                }
            });
        }
    }

    /**
     * Ignored at top level until the article has loaded, since the top-level permission text comes
     * from it; reply threads can write using the argument defaults. The checks run in order:
     * login, then write permission, then the input popup opens with the member level.
     */
    private void writeComment(Comment comment) {
        if (!isTopLevel() || article != null) {
            if (!LoginHelper.getInstance().isLogin(getActivity())) {
                // After login the listener reloads the article and calls writeComment again with
                // the same comment.
                final LoggedInListener loggedInListener = LoggedInListener.forComment(this, comment);
                LoginHelper.getInstance().builder(getActivity(), loggedInListener)
                        .setMessage(getResources().getString(R.string.need_login), null)
                        .show();
            } else if (!isCommentWritable()) {
                String message = "";
                if (isTopLevel()) {
                    message = article.commentAuthDesc;
                } else {
                    message = this.commentAuthDesc;
                }
                // An empty or missing auth text falls back to the generic write-permission error
                // string.
                message = TextUtils.isEmpty(message) ? getString(R.string.comment_write_permission_error) : message;
                Dialogs.showAlert(getFragmentManager(), message);
            } else {
                commentPopup.show(getActivity(), comment, getCafeMemberLevel());
            }
        }
    }

    /**
     * Remembers which action asked for login, with its arguments, and replays it on the fragment
     * after a successful login. The fragment is held weakly, so a pending login does not keep a
     * closed fragment reachable, and it is looked up again both when login ends and after the
     * reload.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {
        private final WeakReference<ArticleFragment> fragmentRef;
        private final After after;
        private final Comment comment;
        private final String profileId;
        private final boolean profileFlag;

        private LoggedInListener(After after, ArticleFragment fragment, Comment comment, String profileId, boolean profileFlag) {
            this.after = after;
            fragmentRef = new WeakReference<>(fragment);
            this.comment = comment;
            this.profileId = profileId;
            this.profileFlag = profileFlag;
        }

        /**
         * Each factory fills only the fields its action needs; the rest stay null or false.
         */
        private static LoggedInListener forComment(ArticleFragment fragment, Comment comment) {
            return new LoggedInListener(After.COMMENT, fragment, comment, null, false);
        }

        private static LoggedInListener forProfile(ArticleFragment fragment, String profileId, boolean profileFlag) {
            return new LoggedInListener(After.PROFILE, fragment, null, profileId, profileFlag);
        }

        private static LoggedInListener forLike(ArticleFragment fragment) {
            return new LoggedInListener(After.LIKE, fragment, null, null, false);
        }

        private static LoggedInListener forReport(ArticleFragment fragment) {
            return new LoggedInListener(After.REPORT, fragment, null, null, false);
        }

        @Override
        public void onLoggedIn(boolean isSuccess) {
            // An unsuccessful login drops the action without any reload.
            if (isSuccess) {
                final ArticleFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // Forced reload, so the permission checks in the replayed action read the
                    // article fetched after login; the Runnable runs once refreshArticle has
                    // issued its follow-up loads.
                    fragment.refreshArticle(false, true, new Runnable() {
                        @Override
                        public void run() {
                            final ArticleFragment fragment = fragmentRef.get();
                            if (fragment != null) {
                                switch (after) {
                                    case COMMENT:
                                        fragment.writeComment(comment);
                                        break;
                                    case PROFILE:
                                        fragment.openProfileIfLoggedIn(profileId, profileFlag);
                                        break;
                                    case LIKE:
                                        fragment.toggleLike();
                                        break;
                                    case REPORT:
                                        // Replays with false, so the user still confirms the
                                        // report.
                                        fragment.reportArticle(false);
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }

        enum After {COMMENT, LIKE, PROFILE, REPORT}

    }

    /**
     * Three paths: onlyReplies binds the parent comment and loads its last reply page; a missing
     * article or force fetches the article and calls back into this method with force off;
     * otherwise the loaded article is bound and comment page -1 and the like count are requested.
     * Example: loadCafe on a top-level view calls (false, true, null), which fetches the article
     * and recurses as (false, false, null), taking the last path.
     */
    private void refreshArticle(final boolean onlyReplies, boolean force, final Runnable onDone) {
        // Cancelling first frees the slot; otherwise requestComments would drop the fresh load
        // while the old one runs.
        if (force && commentRequest != null) {
            commentRequest.cancel();
            commentRequest = null;
        }

        if (onlyReplies) {
            adapter.setParentComment(parentComment);
            loadReplies(parentComment.getLastRepliesPage());
        } else if (article == null || force) {
            GRequests.articleRequest(articleId).execute(getActivity(), new RequestListener<ArticleResponse>() {
                @Override
                public void onSuccess(ArticleResponse response) {
                    hideError();
                    article = response;
                    // With force off and article now set, the recursive call cannot fetch again,
                    // so it ends in the reply or comment path.
                    refreshArticle(hasParentComment(), false, onDone);
                }

                @Override
                public void onFailure(ArticleResponse response, VolleyError error) {
                    showError(response);
                }
            });
            // Returning here defers onDone and stopping the refresh indicator to the recursive
            // call made from onSuccess.
            return;
        } else {
            adapter.setArticle(article);
            loadComments(-1);
            loadLikeCount();
        }

        // onDone runs right after the loads are issued, not after they answer.
        if (onDone != null) {
            onDone.run();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Opens the profile tab when logged in; otherwise asks for login and replays this call with
     * the same uid and flag.
     */
    private void openProfileIfLoggedIn(String uid, boolean accurate) {
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoginHelper.getInstance().builder(getActivity(), LoggedInListener.forProfile(this, uid, accurate))
                    .setMessage(getString(R.string.need_login), null)
                    .show();
        } else {
            TabNavigator.showProfile(uid, accurate);
        }
    }

    /**
     * Goes through the shared slot, so it is skipped while another comment or reply request runs.
     */
    private void loadComments(int commentPage) {
        requestComments(CommentRequests.commentsRequest(articleId, commentPage));
    }

    /**
     * A successful delete is posted as a CommentChangedEvent, which onCommentChanged applies to
     * the adapter; an unsuccessful response shows its message as a long toast.
     */
    private void deleteComment(final CommonComment comment) {
        CommentRequests.deleteRequest(articleId, comment).execute(getActivity(), new RequestListener<CommentPostResponse>() {
            @Override
            public void onSuccess(CommentPostResponse response) {
                if (response.success) {
                    postEvent(new CommentInputFragment.CommentChangedEvent(articleId, response));
                } else {
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called for reply threads; with no parent comment, getParentCommentNo would pass -1.
     */
    private void loadReplies(int repliesPage) {
        requestComments(CommentRequests.repliesRequest(articleId, getParentCommentNo(), repliesPage));
    }

    private boolean hasParentComment() {
        return parentComment != null;
    }

    private boolean isTopLevel() {
        return !hasParentComment();
    }

    /**
     * These three getters prefer the loaded article and use the argument defaults until it
     * arrives.
     */
    private boolean isLikeable() {
        return article == null ? likeableByDefault : article.isLikeable;
    }

    private boolean isCommentWritable() {
        return article == null ? commentWritableByDefault : article.isCommentWritable;
    }

    private int getCafeMemberLevel() {
        return article == null ? cafeMemberLevel : article.cafeMemberLevel;
    }

    /**
     * The count is not applied here; it travels as a LikeEvent and reaches the adapter through
     * onLikeEvent.
     */
    private void loadLikeCount() {
        LikeRequests.likeCountRequest(articleId).execute(getActivity(), new RequestListener<LikeCountResponse>() {
            @Override
            public void onSuccess(LikeCountResponse response) {
                postEvent(new LikeEvent(response));
            }
        });
    }

    /**
     * Reads the current like state from the server before acting, then removes the like if the
     * response says it is set and adds it otherwise; either answer is posted as a LikeEvent.
     * Without login the user is asked to log in and the toggle is replayed; without permission the
     * article's like auth text, or a generic message, is shown.
     */
    private void toggleLike() {
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoginHelper.getInstance().builder(getActivity(), LoggedInListener.forLike(this))
                    .setMessage(getString(R.string.need_login), null)
                    .show();
        } else if (!isLikeable()) {
            Dialogs.showAlert(getFragmentManager(),
                    TextUtils.isEmpty(article.likeAuthDesc) ? getString(R.string.no_permissions) : article.likeAuthDesc);
        } else {
            LikeRequests.likeCountRequest(articleId).execute(getActivity(), new RequestListener<LikeCountResponse>() {
                @Override
                public void onSuccess(LikeCountResponse response) {
                    if (response.isLike()) {
                        LikeRequests.deleteLikeRequest(articleId, response).execute(getActivity(), new RequestListener<LikeResponse>() {
                            @Override
                            public void onSuccess(LikeResponse response) {
                                postEvent(new LikeEvent(response));
                            }
                        });
                    } else {
                        LikeRequests.likeRequest(articleId, response).execute(getActivity(), new RequestListener<LikeResponse>() {
                            @Override
                            public void onSuccess(LikeResponse response) {
                                postEvent(new LikeEvent(response));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Rebinds only the rows between the first and last visible positions; does nothing before the
     * adapter exists.
     */
    private void refreshVisibleItems() {
        if (adapter != null) {
            adapter.refreshViews(getListView(), getListView().getFirstVisiblePosition(), getListView().getLastVisiblePosition());
        }
    }

    /**
     * -1 marks a top-level view.
     */
    int getParentCommentNo() {
        return parentComment == null ? -1 : parentComment.commentNo;
    }

    /**
     * Hides the input first, then loads whichever list this view shows; the page argument for the
     * other list is ignored.
     */
    void reloadComments(int commentPage, int repliesPage) {
        hideCommentPopup();

        if (isTopLevel()) {
            loadComments(commentPage);
        } else {
            loadReplies(repliesPage);
        }
    }

    /**
     * Unlike new comments, which pass -1, this passes the clicked comment's number as the first
     * argument and prefills its editable text before going through the usual login and permission
     * checks.
     */
    public void startReply(CommentsResponse.CommonComment comment) {
        Comment newComment = Comment.newComment(comment.commentNo, articleId, getParentCommentNo(), comment.getMentionId(), comment.getMentionNickname());
        newComment.content = comment.getContentsForEditing();
        writeComment(newComment);
    }

    /**
     * In a reply thread a click starts a new comment: on the parent comment with no user, on any
     * other reply with that reply's userIdNo and userName. At top level, a write-only click from a
     * logged-in user without permission shows the auth text; any other click closes the input and
     * opens the comment's thread through TabNavigator.
     */
    public void onCommentClicked(CommentsResponse.CommonComment comment, boolean writableOnly) {
        if (hasParentComment()) {
            if (comment.commentNo == getParentCommentNo()) {
                writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), null, null));
            } else {
                writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), comment.userIdNo, comment.userName));
            }
        } else if (writableOnly && !isCommentWritable() && LoginHelper.getInstance().isLogin(getActivity())) {
            String message = TextUtils.isEmpty(article.commentAuthDesc) ? getString(R.string.comment_write_permission_error) : article.commentAuthDesc;
            Dialogs.showAlert(getFragmentManager(), message);
        } else {
            hideCommentPopup();
            TabNavigator.showComments(articleId, article, comment, writableOnly);
        }
    }

    @Subscribe
    public void onSdkEvent(SdkState.UpdateEvent sdkEvent) {
        hideCommentPopup();
        refreshVisibleItems();
    }

    @Subscribe
    public void onItemClicked(ItemClickedEvent itemClickedEvent) {
        // The tag is the one showMoreMenu uses, and items are matched by their localized labels,
        // so these strings must stay equal to the menu's.
        if (TextUtils.equals(itemClickedEvent.tag, "ARTICLE_MORE_DIALOG_TAG")) {
            if (TextUtils.equals(itemClickedEvent.item, getString(R.string.edit))) {
                ArticleEditor.edit(this, article.articleId);
            } else if (TextUtils.equals(itemClickedEvent.item, getString(R.string.delete))) {
                ArticleEditor.delete(this, article.articleId, false);
            } else if (TextUtils.equals(itemClickedEvent.item, getString(R.string.article_report_menu))) {
                reportArticle(false);
            }
        }
    }

    @Subscribe
    public void onLikeEvent(LikeEvent likeEvent) {
        // The id comes from parsing contentsId; events for other articles, or with an unparsable
        // id of -1, are ignored.
        if (likeEvent.articleId == articleId) {
            adapter.updateLike(likeEvent);
        }
    }

    @Subscribe
    public void onCommentChanged(CommentInputFragment.CommentChangedEvent commentChangedEvent) {
        // Applied without any article id check.
        adapter.updateComment(commentChangedEvent.response);
    }

    @Subscribe
    public void onCommentSaved(CommentInputFragment.CommentSavedEvent commentSavedEvent) {
        // Only successful saves for this article count. A comment with id -1 is appended and the
        // list scrolls to its last row; other saves only update rows already shown.
        if (commentSavedEvent.comment.articleId == articleId && commentSavedEvent.response != null && commentSavedEvent.response.success) {
            adapter.updateComment(commentSavedEvent.response);
            if (commentSavedEvent.comment.id == -1) {
                adapter.addComment(commentSavedEvent.response.result.comment);
                getListView().setSelection(getListView().getCount() - 1);
            }
        }
    }

    @Subscribe
    public void onWriteFinished(WriteFragment.WriteFinishedEvent writeFinished) {
        // Any finished write reloads everything, as pull-to-refresh does.
        loadCafe();
    }

    public void showProfile(String uid, boolean accurate) {
        hideCommentPopup();
        openProfileIfLoggedIn(uid, accurate);
    }

    /**
     * Two steps: false asks for confirmation and the confirm handler calls back with true, which
     * sends the report. Success shows a completion toast; failure toasts the error message taken
     * from the response.
     */
    void reportArticle(boolean reported) {
        if (!LoginHelper.getInstance().isLogin(getActivity())) {
            LoginHelper.getInstance().builder(getActivity(), LoggedInListener.forReport(this))
                    .setMessage(getString(R.string.need_login), null)
                    .show();
        } else if (!reported) {
            Dialogs.showConfirm(getFragmentManager(), getString(R.string.article_report_alert_message), new Dialogs.OnConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    reportArticle(true);
                }
            });
        } else {
            GRequests.reportArticleRequest(articleId).execute(getActivity(), new RequestListener<Responses.SuccessResponse>() {
                @Override
                public void onSuccess(Responses.SuccessResponse response) {
                    if (response.success) {
                        Toast.makeText(getActivity(), getString(R.string.article_report_completed), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Responses.SuccessResponse response, VolleyError error) {
                    Toast.makeText(getActivity(), Response.getErrorMessage(getActivity(), response), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void loadCafe() {
        CacheRequests.loadCafeResponse(getActivity(), new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                refreshArticle(hasParentComment(), true, null);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                showError(response);
            }
        });
    }

    /**
     * Like state built from either a count lookup or a like/unlike answer and posted on the bus,
     * so receivers can filter it by article id.
     */
    public static class LikeEvent extends BaseModel {
        final public int articleId;
        final public int likeCount;
        final public boolean reacted;

        LikeEvent(LikeCountResponse likeCountResponse) {
            this.articleId = parseArticleId(likeCountResponse.contentsId);
            this.likeCount = likeCountResponse.getLikeReaction().count;
            this.reacted = likeCountResponse.getLikeReaction().isReacted;
        }

        LikeEvent(LikeResponse likeResponse) {
            this.articleId = parseArticleId(likeResponse.contentsId);
            this.likeCount = likeResponse.count;
            this.reacted = likeResponse.isReacted;
        }

        // the article id is the third "_"-separated part of the contents id
        int parseArticleId(String contentsId) {
            String[] ids = TextUtils.split(contentsId, "_");
            // Example: a contents id split into the parts a, b and 42 yields 42; one with only two
            // parts yields -1.
            return ids.length < 3 ? -1 : Integer.valueOf(ids[2]);
        }
    }

    /**
     * Closes the input and deletes only after the user confirms.
     */
    public void confirmDelete(final CommonComment comment) {
        hideCommentPopup();
        Dialogs.showConfirm(getFragmentManager(), getString(R.string.delete_confirm_message), new Dialogs.OnConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                deleteComment(comment);
            }
        });
    }

    /**
     * Hides only a visible popup; commentPopup is created in onViewCreated, so this must not run
     * before it.
     */
    public void hideCommentPopup() {
        if (commentPopup.isVisible()) {
            commentPopup.hide();
        }
    }

    /**
     * The writer gets edit and delete, everyone else only report; the choice comes back as an
     * ItemClickedEvent with this tag.
     */
    public void showMoreMenu() {
        hideCommentPopup();
        List<String> items = article.isWriter ?
                Arrays.asList(getString(R.string.edit), getString(R.string.delete)) :
                Collections.singletonList(getString(R.string.article_report_menu));

        ItemsDialogFragment.newInstance(getString(R.string.more_actions), items, -1)
                .show(getFragmentManager(), "ARTICLE_MORE_DIALOG_TAG");
    }

    /**
     * Closes the input before the like flow, which may open a login prompt or an alert.
     */
    public void onLikeClicked() {
        hideCommentPopup();
        toggleLike();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            articleId = args.getInt(ARG_ARTICLE_ID);

            String json;
            if ((json = args.getString(ARG_PARENT_COMMENT_JSON)) != null) {
                Gson gson = new GsonBuilder().create();
                parentComment = gson.fromJson(json, CommonComment.class);
            }

            likeableByDefault = args.getBoolean(ARG_IS_LIKEABLE, false);
            commentWritableByDefault = args.getBoolean(ARG_IS_COMMENT_WRITABLE, false);
            commentAuthDesc = args.getString(ARG_COMMENT_AUTH_DESC, "");
            cafeMemberLevel = args.getInt(ARG_CAFE_MEMBER_LEVEL, -1);
            showCommentEdit = args.getBoolean(ARG_SHOW_COMMENT_EDIT, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        hideCommentPopup();

        FragmentManager fragmentManager = getActivity().getFragmentManager();
        fragmentManager.removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        backButton.setVisibility(View.VISIBLE);
        writeButton.setVisibility(isTopLevel() ? View.VISIBLE : View.GONE);

        final FragmentManager backStackManager = getActivity().getFragmentManager();
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean linkBack = false;
                // Scans every entry for the comment back-stack name; one match is enough.
                for (int i = 0; i < backStackManager.getBackStackEntryCount(); i++) {
                    if (TextUtils.equals(
                            backStackManager.getBackStackEntryAt(i).getName(),
                            CommentInputFragment.COMMENT_BACK_STACK)) {
                        linkBack = true; // a comment page is on the back stack, so hide the back and write buttons
                        break;
                    }
                }
                backButton.setVisibility(linkBack ? View.GONE : View.VISIBLE);
                writeButton.setVisibility(isTopLevel() && !linkBack ? View.VISIBLE : View.GONE);
            }
        };
        backStackManager.addOnBackStackChangedListener(backStackListener);

        if (showCommentEdit) {
            // Cleared before opening, so later resumes do not open the editor again.
            showCommentEdit = false;
            writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), null));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Top-level and reply views get different background colours.
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), isTopLevel() ? R.color.white1 : R.color.white2));

        adapter = new CommentListAdapter(getActivity(), this, isTopLevel());

        setListAdapter(adapter);
        getListView().setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch counts as a tap when it lifts within 5 pixels of where it went down on
                // both axes: down at (100,200) and up at (103,198) closes the input, up at
                // (100,210) does not. Returning false leaves scrolling and item clicks to the
                // list.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP &&
                        ((Math.abs(downX - motionEvent.getX()) < 5) && (Math.abs(downY - motionEvent.getY()) < 5))) {
                    hideCommentPopup();
                }
                return false;
            }
        });

        // release the holders of rows moved to the scrap heap
        getListView().setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    // A row's tag may hold either holder type, so each is checked on its own.
                    if (view.getTag() instanceof ContentViewHolder) {
                        ((ContentViewHolder) view.getTag()).onRecycled();
                    }
                    if (view.getTag() instanceof CommentViewHolder) {
                        ((CommentViewHolder) view.getTag()).onRecycled();
                    }
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The refresh indicator uses the theme colour.
        refreshLayout.setColorSchemeColors(SdkState.theme().color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh closes the input and runs the same full load as view creation.
                hideCommentPopup();
                loadCafe();
            }
        });

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabNavigator.back();
            }
        });

        writeButton = view.findViewById(R.id.comment_write);
        SdkState.theme().setThemedBackground(writeButton, R.drawable.gl_ls_btn_comment_selector);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same new comment that onResume opens when showCommentEdit is set; the button is
                // only visible at top level.
                writeComment(Comment.newComment(-1, articleId, getParentCommentNo(), null));
            }
        });

        // The popup is created here and shared by every write and hide call.
        commentPopup = CommentInputFragment.newInstance();

        loadCafe();
    }

}
