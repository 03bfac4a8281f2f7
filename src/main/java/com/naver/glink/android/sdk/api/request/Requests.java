package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.model.Comment;

import java.util.Map;

/**
 * The web API behind the WebView article screen: the article page itself, and the answers whose
 * returnValue goes to the page's scripts.
 */
public class Requests {

    private static String articlePath(int articleId) {
        return "/articles/" + articleId;
    }

    private static <T extends Response> Request<T> request(int method, String path, Map<String, String> params,
                                                           Class<T> responseClass) {
        // Every path is under hosts.api + "/plug/web"; article 12's meta, for example, is at
        // /articles/12/meta there.
        Builders.Builder builder = Builders.gBuilder(method, SdkCore.getInstance().hosts.api + "/plug/web", path, params, null,
                responseClass);
        return new Request<>(builder, 10000);
    }

    /** The article page; the WebView loads its URL with its headers. */
    public static Request<Response> articleRequest(int articleId, Map<String, String> option) {
        Map<String, String> parameters = GRequests.defaultParameters();
        // The option entries go in after the defaults, so an option with the same key replaces the
        // default value.
        parameters.putAll(option);
        return request(Method.GET, articlePath(articleId), parameters, Response.class);
    }

    public static Request<Responses.ArticleMetaDataResponse> articleMetaDataRequest(int articleId) {
        return request(Method.GET, articlePath(articleId) + "/meta", GRequests.defaultParameters(),
                Responses.ArticleMetaDataResponse.class);
    }

    public static Request<Responses.CommentsResponse> commentsRequest(int articleId, int page) {
        Map<String, String> parameters = GRequests.defaultParameters();
        parameters.put("page", String.valueOf(page));
        return request(Method.GET, articlePath(articleId) + "/comments", parameters, Responses.CommentsResponse.class);
    }

    /** A new comment (id -1) is posted under its parent; an existing one gets its content put. */
    public static Request<Responses.CommentSaveResponse> saveCommentRequest(Comment comment) {
        Map<String, String> parameters = GRequests.defaultParameters();
        parameters.put("content", comment.content);
        String path = articlePath(comment.articleId) + "/comments";
        // An edit sends only the new content, put to /comments/{id}; the parent and the mention go
        // only with a new comment.
        if (!comment.isNewComment()) {
            return request(Method.PUT, path + "/" + comment.id, parameters, Responses.CommentSaveResponse.class);
        }
        // -1 here makes a top-level comment, as Comment.newComment(id, articleId) sets it.
        parameters.put("parentCommentNo", String.valueOf(comment.parentCommentNo));
        parameters.put("mentionId", comment.mentionId);
        return request(Method.POST, path, parameters, Responses.CommentSaveResponse.class);
    }

    public static Request<Responses.CommentDeleteResponse> deleteCommentRequest(Comment comment) {
        return request(Method.DELETE, articlePath(comment.articleId) + "/comments/" + comment.id, GRequests.defaultParameters(),
                Responses.CommentDeleteResponse.class);
    }

    /** Likes the article, or takes the like back when the signed-in member liked it already. */
    public static Request<Responses.ArticleLikesResponse> articleLikesRequest(int articleId) {
        // The same POST both likes and unlikes, so sending it twice in a row leaves the like as it
        // was.
        return request(Method.POST, articlePath(articleId) + "/likes", GRequests.defaultParameters(),
                Responses.ArticleLikesResponse.class);
    }
}
