/*
 * Shows a comment editor as a fragment added over android.R.id.content, fills it from a Comment,
 * and saves it through the overridable saveRequest hook. show must run before the view is created,
 * since bind reads the comment and level fields; a second show on an added fragment only rebinds
 * the view. On save, the typed text is copied into the comment, the request runs, and the result
 * is posted on the SDK bus through the savedEvent hook.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.SdkState;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.model.Comment;

/**
 * The comment input that pops up over a screen, on the back stack under COMMENT_BACK_STACK so
 * that back closes it. It saves the comment and posts a CommentSavedEvent.
 */
public class CommentInputFragment extends Fragment {
    public static final String COMMENT_BACK_STACK = "com.naver.glink.COMMENT_BACK_STACK";

    /**
     * Set by show, then read by bind and by the save button, so both must be set before the view
     * exists.
     */
    private Comment comment;
    private int cafeMemberLevel;

    public static class CommentSavedEvent {
        public final Comment comment;
        public final CommentPostResponse response;

        CommentSavedEvent(Comment comment, CommentPostResponse response) {
            this.comment = comment;
            this.response = response;
        }
    }

    public static class CommentChangedEvent {
        public final int articleId;
        public final CommentPostResponse response;

        public CommentChangedEvent(int articleId, CommentPostResponse response) {
            this.articleId = articleId;
            this.response = response;
        }
    }

    public static CommentInputFragment newInstance() {
        return new CommentInputFragment();
    }

    /** Pops the input up for the comment; the writer's level shows as a badge beside it. */
    public void show(Activity activity, Comment comment, int cafeMemberLevel) {
        this.comment = comment;
        this.cafeMemberLevel = cafeMemberLevel;
        // When the input is already added, only the shown fields are refreshed and no second
        // transaction runs, so the same fragment is never added twice.
        if (isAdded()) {
            bind(getView());
        } else {
            // Added under the named back-stack entry so that hide can pop exactly this entry.
            activity.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, this)
                    .addToBackStack(COMMENT_BACK_STACK)
                    .commit();
        }
    }

    public void hide() {
        // POP_BACK_STACK_INCLUSIVE removes the named entry itself together with any entries above
        // it, which takes the input off the screen.
        getFragmentManager().popBackStack(COMMENT_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected Request<? extends Response> saveRequest(Comment comment) {
        return CommentRequests.saveRequest(comment);
    }

    protected Object savedEvent(Comment comment, Response response) {
        return new CommentSavedEvent(comment, (CommentPostResponse) response);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bind(view);
        view.findViewById(R.id.comment_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text goes into the Comment itself, so it is both what saveRequest
                // sends and what the posted event carries.
                comment.content = ((EditText) getView().findViewById(R.id.comment_input)).getText().toString();
                save();
            }
        });
    }

    private void bind(View view) {
        TextView mention = (TextView) view.findViewById(R.id.comment_mention);
        // A mention shows as "@nickname"; with no nickname the label is cleared, so rebinding for
        // a top-level comment drops an earlier mention.
        mention.setText(TextUtils.isEmpty(comment.mentionNickname) ? "" : "@" + comment.mentionNickname);
        ((EditText) view.findViewById(R.id.comment_input)).setText(comment.content);
        ArticleFragment.setBadge((ImageView) view.findViewById(R.id.badge), cafeMemberLevel);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void save() {
        // Kept in a final local so the callback reports the comment that was sent, even if show
        // swaps in another comment before the answer arrives.
        final Comment saving = comment;
        saveRequest(saving).execute(getActivity(), new RequestListener() {
            @Override
            public void onSuccess(Response response) {
                // An answer with success false keeps the input open and shows the server's
                // message. The event is posted in either case, and its response's success flag
                // tells which case it was.
                if (response.success) {
                    hide();
                } else {
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                }
                SdkState.bus().post(savedEvent(saving, response));
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
                // On a failed request no event is posted, and the input stays open with its text.
                Toast.makeText(getActivity(), Response.getErrorMessage(getActivity(), response), Toast.LENGTH_LONG).show();
            }
        });
    }
}
