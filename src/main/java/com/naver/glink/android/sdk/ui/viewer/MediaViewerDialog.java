/*
 * A dialog fragment that shows one entry of a media list by its url, titled with its 1-based
 * place; index 0 of 3 media gives "1 / 3". The list and index ride in the arguments, so the dialog
 * can be rebuilt from them.
 */
package com.naver.glink.android.sdk.ui.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.naver.glink.android.sdk.api.response.ArticleMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one media of a list, with its place in the list.
 */
public class MediaViewerDialog extends DialogFragment {

    /** Where the media come from. */
    public enum From {
        ARTICLE
    }

    static MediaViewerDialog newInstance(List<ArticleMedia> media, int index) {
        MediaViewerDialog dialog = new MediaViewerDialog();
        Bundle args = new Bundle();
        // Copied into an ArrayList so a Serializable list goes into the Bundle.
        args.putSerializable("media", new ArrayList<>(media));
        args.putInt("index", index);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<ArticleMedia> media = (List<ArticleMedia>) getArguments().getSerializable("media");
        int index = getArguments().getInt("index");
        return new AlertDialog.Builder(getActivity())
                .setTitle((index + 1) + " / " + media.size())
                .setMessage(media.get(index).url)
                .create();
    }
}
