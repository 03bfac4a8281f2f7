/*
 * Data classes for the answers of the article, like, attach and connections servers. Each extends
 * Response, so each also carries the success flag, message and error. Request turns an answer into
 * one of them with Gson, or with an XML parser for the image upload answer. LikeCountResponse is
 * the only class with logic: it picks the like reaction out of the reaction list.
 */
package com.naver.glink.android.sdk.api;

import com.naver.glink.android.sdk.api.request.LikeRequests;

import java.util.List;

/**
 * The answers of the article, like, attach and connections servers.
 */
public class GResponses {

    public static class ArticleResponse extends Response {
        public int articleId;
        public int menuId;
        public String subject;
        public String contents;
        public String writerId;
        public String writerNickname;
        public int writerMemberLevel;
        public long writeDate;
        public int commentCount;
        public boolean isWriter;
        public boolean isLikeable;
        public String likeAuthDesc;
        public boolean isCommentWritable;
        public String commentAuthDesc;
        /** The level of the signed-in member in the cafe; -1 for none. */
        public int cafeMemberLevel = -1;
    }

    public static class Reaction {
        public String reactionType;
        public int count;
        public boolean isReacted;
    }

    public static class LikeCountResponse extends Response {
        public String contentsId;
        public String guestToken;
        public String timestamp;
        public List<Reaction> reactions;

        /** The like reaction; a count of 0, not reacted, when nobody liked yet. */
        public Reaction getLikeReaction() {
            // Gson leaves the list null when the answer has no reactions field, so that case falls
            // through to the empty reaction.
            if (reactions != null) {
                for (Reaction reaction : reactions) {
                    // Calling equals on the constant skips a reaction with a null type without
                    // throwing.
                    if (LikeRequests.LIKE_REACTION_TYPE.equals(reaction.reactionType)) {
                        return reaction;
                    }
                }
            }
            // A new object on each call, with count 0, isReacted false and a null type, so callers
            // need no null check.
            return new Reaction();
        }

        /**
         * True only when a like reaction is listed and marked as reacted by the caller.
         */
        public boolean isLike() {
            return getLikeReaction().isReacted;
        }
    }

    public static class LikeResponse extends Response {
        public String contentsId;
        public int count;
        public boolean isReacted;
    }

    /** The attach host's answer to an image upload, parsed from XML. */
    public static class AttachImageResponse extends Response {
        public String url;
        public String path;
        public String fileName;
        public long fileSize;
        public int width;
        public int height;
    }

    public static class Connection {
        public String name;
        public String url;
    }

    public static class ConnectionsResponse extends Response {
        public List<Connection> connections;
    }
}
