/*
 * Holds the views of one comment row, binds a comment to them, and sends every tap back to the
 * ArticleFragment. The holder stores itself as the row's tag so CommentListAdapter can find it
 * again for a reused view. bind must run again on each reuse, because it sets the text and the
 * listeners for the new comment. onRecycled clears the badge image and all five listeners.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;

/**
 * A comment's row: writer with badge, text with its mention, and the reply, edit and delete
 * buttons; edit and delete only on the signed-in writer's own comments.
 */
public class CommentViewHolder {
    private final View view;
    private final TextView writer;
    private final ImageView badge;
    private final TextView content;
    private final TextView reply;
    private final View edit;
    private final View delete;

    public CommentViewHolder(View view) {
        this.view = view;
        writer = (TextView) view.findViewById(R.id.writer);
        badge = (ImageView) view.findViewById(R.id.badge);
        content = (TextView) view.findViewById(R.id.content);
        reply = (TextView) view.findViewById(R.id.reply);
        edit = view.findViewById(R.id.edit);
        delete = view.findViewById(R.id.delete);
        // The tag is how the adapter gets this holder back when the view is reused.
        view.setTag(this);
    }

    /** In an article's list a tap opens the replies; the reply button also opens the input. */
    public void bind(final ArticleFragment fragment, final CommonComment comment) {
        writer.setText(comment.userName);
        ArticleFragment.setBadge(badge, comment.memberLevel);
        // With a mention, the text becomes "@name text"; for example, mention "kim" and content
        // "hi" give "@kim hi". An empty or null mention leaves the content alone.
        content.setText(TextUtils.isEmpty(comment.mentionNickname) ? comment.content
                : "@" + comment.mentionNickname + " " + comment.content);
        reply.setText(fragment.getString(R.string.reply_count, comment.replyCount));
        // Visibility is set both ways on every bind, so a reused row from the writer's own comment
        // does not keep its buttons.
        edit.setVisibility(comment.isWriter ? View.VISIBLE : View.GONE);
        delete.setVisibility(comment.isWriter ? View.VISIBLE : View.GONE);
        // The second argument tells the fragment whether the tap came from the reply button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onCommentClicked(comment, false);
            }
        });
        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onCommentClicked(comment, true);
            }
        });
        writer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showProfile(comment.userIdNo, true);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.startReply(comment);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.confirmDelete(comment);
            }
        });
    }

    /** The row went to the scrap heap: it lets go of the comment and its badge. */
    public void onRecycled() {
        badge.setImageDrawable(null);
        view.setOnClickListener(null);
        reply.setOnClickListener(null);
        writer.setOnClickListener(null);
        edit.setOnClickListener(null);
        delete.setOnClickListener(null);
    }
}
