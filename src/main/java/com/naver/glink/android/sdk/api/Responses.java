package com.naver.glink.android.sdk.api;

import java.util.List;

/**
 * The cafe API's answers.
 */
public class Responses {

    /**
     * Gson keeps an initial value, such as channelId's -1, when the answer lacks that key.
     */
    public static class CafeResponse extends Response {
        public int cafeId;
        public String cafeUrl;
        public String cafeName;
        /** The channel of the cafe for the asked language; -1 for none. */
        public int channelId = -1;
        public String langCode;
    }

    public static class HomeResponse extends Response {
        public String cafeName;
        public int memberCount;
        public List<Article> articles;
    }

    public static class Menu {
        public int menuId;
        public String name;
    }

    public static class MenusResponse extends Response {
        public List<Menu> menus;
    }

    public static class Article {
        public int articleId;
        public int menuId;
        public String subject;
        public String writerId;
        public String writerNickname;
        public int commentCount;
        public long writeDate;
    }

    public static class ArticlesResponse extends Response {
        public List<Article> articles;
        /**
         * False on the last page.
         */
        public boolean hasNext;
    }

    public static class MemberArticlesResponse extends ArticlesResponse {
        /** The cursor that fetches the next page. */
        public String cursor;
    }

    public static class MemberResponse extends Response {
        public String memberId;
        public String nickname;
        public String profileImageUrl;
        public int cafeMemberLevel;
        public boolean isCafeMember;
    }

    public static class AvailableResponse extends Response {
        public boolean available;
    }

    /** The write form, and for an article being modified, what it holds now. */
    public static class WriteArticleResponse extends Response {
        public List<Menu> menus;
        /**
         * Stays -1 when the answer names no article, as for a new article.
         */
        public int articleId = -1;
        public int menuId;
        public String subject;
        public String contents;
    }

    public static class SaveArticleResponse extends Response {
        public int articleId;
    }

    /** The upload key of the attach host; index is the next slot to upload into. */
    public static class AttachAuthResponse extends Response {
        public String key;
        /**
         * Read with key to pick the slot the next upload goes into.
         */
        public int index;
    }

    public static class PlayUrlResponse extends Response {
        public String url;
    }

    public static class SuccessResponse extends Response {
    }

    public static class ArticleMetaDataResponse extends Response {
        public boolean commentWritable;
        public boolean isCafeMember;
    }

    /** A web API answer: returnValue is a script expression handed to the article page as is. */
    public static class ReturnValueResponse extends Response {
        /**
         * Passed on without being parsed or checked.
         */
        public String returnValue;
    }

    /**
     * These subclasses differ only in type, so each request names its own class for Gson to fill.
     */
    public static class CommentsResponse extends ReturnValueResponse {
    }

    public static class CommentSaveResponse extends ReturnValueResponse {
    }

    public static class CommentDeleteResponse extends ReturnValueResponse {
    }

    public static class ArticleLikesResponse extends ReturnValueResponse {
    }
}
