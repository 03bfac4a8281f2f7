package com.naver.glink.android.sdk.ui.viewer;

import android.app.FragmentManager;

import com.naver.glink.android.sdk.api.response.ArticleMedia;

import java.util.List;

public class MediaViewerHelper {

    /** Opens the viewer at the index, tagged with where the media come from. */
    public static void show(FragmentManager fragmentManager, MediaViewerDialog.From from,
                            List<ArticleMedia> media, int index) {
        // The tag ends with the enum's name, for example "com.naver.glink.MEDIA_VIEWER_ARTICLE".
        MediaViewerDialog.newInstance(media, index).show(fragmentManager, "com.naver.glink.MEDIA_VIEWER_" + from);
    }
}
