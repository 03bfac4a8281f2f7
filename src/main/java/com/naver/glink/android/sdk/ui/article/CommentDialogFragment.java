/*
 * Reuses CommentInputFragment's view and save flow and overrides only the two hooks its save
 * calls. The request comes from the web API, and the event posted is a SavedEvent carrying a
 * CommentSaveResponse.
 */
package com.naver.glink.android.sdk.ui.article;

import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.Comment;

/**
 * The comment input of the WebView article screen: the same view and code as
 * CommentInputFragment, saving through the web API and posting a SavedEvent.
 */
public class CommentDialogFragment extends CommentInputFragment {

    public static class SavedEvent {
        public final Comment comment;
        public final Responses.CommentSaveResponse response;

        SavedEvent(Comment comment, Responses.CommentSaveResponse response) {
            this.comment = comment;
            this.response = response;
        }
    }

    public static CommentDialogFragment newInstance() {
        return new CommentDialogFragment();
    }

    /**
     * Pops the input only while it is visible, so calling this when the input isn't showing does
     * nothing.
     */
    public void close() {
        if (isVisible()) {
            hide();
        }
    }

    @Override
    protected Request<? extends Response> saveRequest(Comment comment) {
        return Requests.saveCommentRequest(comment);
    }

    @Override
    protected Object savedEvent(Comment comment, Response response) {
        // The cast holds because the response comes from saveRequest above, whose response type is
        // CommentSaveResponse.
        return new SavedEvent(comment, (Responses.CommentSaveResponse) response);
    }
}
