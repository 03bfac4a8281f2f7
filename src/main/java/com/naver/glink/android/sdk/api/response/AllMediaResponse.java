package com.naver.glink.android.sdk.api.response;

import com.naver.glink.android.sdk.api.Response;

import java.util.List;

/**
 * A page of the cafe's photos or videos, newest first.
 */
public class AllMediaResponse extends Response {
    public List<Media> media;
    /**
     * Whether another page can be asked for after this one.
     */
    public boolean hasNext;

    public static class Media {
        public int articleId;
        public int attachId;
        public String type;
        public String url;
    }
}
