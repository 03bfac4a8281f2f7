package com.naver.glink.android.sdk.api.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo of an article, as the article page lists it.
 */
public class ArticleMedia implements Serializable {
    public final String url;

    public ArticleMedia(String url) {
        this.url = url;
    }

    /** One media per URL; null for no URLs. */
    public static List<ArticleMedia> from(List<String> urls) {
        if (urls == null) {
            return null;
        }
        // An empty list of URLs gives an empty list, not null, so "no list" and "no photos" stay
        // apart.
        List<ArticleMedia> media = new ArrayList<>();
        for (String url : urls) {
            media.add(new ArticleMedia(url));
        }
        return media;
    }
}
