/*
 * Builds the comment API's requests. Every path sits under the api host plus "/plug", goes out
 * through the comment builder, which adds the token header, and uses a 10 second timeout. The
 * parameters start from GRequests' defaults. Paged lists send a page number, and the returned page
 * model shows whether an earlier page is left.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;

import java.util.List;
import java.util.Map;

/**
 * The comment API: an article's comments and a comment's replies by page (-1 for the last page),
 * and saving and deleting a comment.
 */
public class CommentRequests {
    /** Comments and replies come in pages of this many. */
    public static final int PAGE_SIZE = 10;

    /**
     * For example, article 2 gives "/articles/2/comments"; replies, edits and deletes add to this
     * path.
     */
    private static String commentsPath(int articleId) {
        return "/articles/" + articleId + "/comments";
    }

    /**
     * Reads the host at call time, so SdkCore.init must have run first; before that getInstance is
     * null and this throws.
     */
    private static <T extends Response> Request<T> request(int method, String path, Map<String, String> params,
                                                           Class<T> responseClass) {
        Builders.Builder builder = Builders.commentBuilder(method, SdkCore.getInstance().hosts.api + "/plug", path, params, null,
                responseClass);
        // Every comment request gets 10000 ms; setTimeoutMs on the returned request can change
        // this before execute.
        return new Request<>(builder, 10000);
    }

    private static Map<String, String> pageParameters(int page) {
        Map<String, String> parameters = GRequests.defaultParameters();
        // A page of -1 leaves the parameter out; for example, page 3 sends page=3.
        if (page != -1) {
            parameters.put("page", String.valueOf(page));
        }
        return parameters;
    }

    public static Request<CommentsResponse> commentsRequest(int articleId, int page) {
        return request(Method.GET, commentsPath(articleId), pageParameters(page), CommentsResponse.class);
    }

    public static Request<CommentsResponse> repliesRequest(int articleId, int parentCommentNo, int page) {
        // For example, article 2 and parent comment 7 give "/articles/2/comments/7/replies".
        String path = commentsPath(articleId) + "/" + parentCommentNo + "/replies";
        return request(Method.GET, path, pageParameters(page), CommentsResponse.class);
    }

    /** A new comment (id -1) is posted; an existing one gets its new content put. */
    public static Request<CommentPostResponse> saveRequest(Comment comment) {
        Map<String, String> parameters = GRequests.defaultParameters();
        parameters.put("content", comment.content);
        // An edit puts only the content to the comment's own path. Parent and mention are sent
        // only when posting a new comment.
        if (!comment.isNewComment()) {
            return request(Method.PUT, commentsPath(comment.articleId) + "/" + comment.id, parameters,
                    CommentPostResponse.class);
        }
        parameters.put("parentCommentNo", String.valueOf(comment.parentCommentNo));
        // A null mentionId is dropped when the request is sent, because Request skips parameters
        // with null values.
        parameters.put("mentionId", comment.mentionId);
        return request(Method.POST, commentsPath(comment.articleId), parameters, CommentPostResponse.class);
    }

    public static Request<CommentPostResponse> deleteRequest(int articleId, CommentsResponse.CommonComment comment) {
        // DELETE carries the default parameters in the URL query, not in a body.
        return request(Method.DELETE, commentsPath(articleId) + "/" + comment.commentNo, GRequests.defaultParameters(),
                CommentPostResponse.class);
    }

    public static class CommentsResponse extends Response {
        public Result result;

        public static class Result {
            public List<CommonComment> commentList;
            public PageModel pageModel;

            /** True when no earlier page is left to load. */
            public boolean isLastRequest() {
                // A missing page model counts as last, so paging stops. For example, page 1 with
                // prevPage 0 gives true, and page 3 with prevPage 2 gives false.
                return pageModel == null || pageModel.prevPage < 1;
            }
        }

        public static class PageModel {
            public int page;
            public int prevPage;
            public int lastPage;
        }

        public static class CommonComment extends BaseModel {
            public int commentNo;
            /**
             * Stays -1 when the answer has no parent number.
             */
            public int parentCommentNo = -1;
            public String userIdNo;
            public String userName;
            public int memberLevel;
            public String content;
            public String mentionId;
            public String mentionNickname;
            public long writeDate;
            public boolean isWriter;
            public int replyCount;
            public boolean deleted;

            public String getMentionId() {
                return mentionId;
            }

            public String getMentionNickname() {
                return mentionNickname;
            }

            /** The content as the writer typed it, without the mention shown before it. */
            public String getContentsForEditing() {
                // Returns the stored content unchanged.
                return content;
            }

            /** The page that holds the newest replies. */
            public int getLastRepliesPage() {
                // Rounds up to whole pages, with at least page 1: 0 replies gives 1, 10 gives 1
                // and 11 gives (11+9)/10 = 2.
                return Math.max(1, (replyCount + PAGE_SIZE - 1) / PAGE_SIZE);
            }
        }
    }

    /**
     * A saved, edited or deleted comment's answer, with the comment in result.comment.
     */
    public static class CommentPostResponse extends Response {
        public Result result;

        public static class Result {
            public CommentsResponse.CommonComment comment;
        }
    }
}
