package com.naver.glink.android.sdk.model;

/**
 * A comment being written: id -1 for a new one, else the comment being edited; parentCommentNo
 * -1 for a top-level comment, else the comment it replies to; the member it mentions, if any.
 */
public class Comment extends BaseModel {
    public int id;
    public int articleId;
    public int parentCommentNo;
    public String mentionId;
    public String mentionNickname;
    public String content;

    public static Comment newComment(int id, int articleId, int parentCommentNo, String mentionId,
                                     String mentionNickname) {
        Comment comment = new Comment();
        comment.id = id;
        comment.articleId = articleId;
        comment.parentCommentNo = parentCommentNo;
        comment.mentionId = mentionId;
        comment.mentionNickname = mentionNickname;
        return comment;
    }

    public static Comment newComment(int id, int articleId, int parentCommentNo, String mentionId) {
        // With no nickname, the input shows no "@" mention.
        return newComment(id, articleId, parentCommentNo, mentionId, null);
    }

    public static Comment newComment(int id, int articleId) {
        // A top-level comment with no mention. An id of -1 makes it a new comment; any other id
        // edits that comment.
        return newComment(id, articleId, -1, null, null);
    }

    public boolean isNewComment() {
        // Only -1 marks a new comment. Every other value, 0 included, is taken as an existing id.
        return id == -1;
    }
}
