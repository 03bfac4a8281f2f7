/*
 * Binds an article and its like state to the article row, and sends taps on the writer, like and
 * more to the ArticleFragment. The like count and reacted flag come in as arguments, not from the
 * article, so the adapter can redraw the row after a like without a new article. The holder tags
 * itself on the view for reuse, and onRecycled clears the badge and the three listeners.
 */
package com.naver.glink.android.sdk.ui.article.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;

/**
 * The article's row: subject, writer with badge, text, the like button with its count and the
 * more button.
 */
public class ContentViewHolder {
    private final TextView subject;
    private final TextView writer;
    private final ImageView badge;
    private final TextView contents;
    private final TextView like;
    private final View more;

    public ContentViewHolder(View view) {
        subject = (TextView) view.findViewById(R.id.subject);
        writer = (TextView) view.findViewById(R.id.writer);
        badge = (ImageView) view.findViewById(R.id.badge);
        contents = (TextView) view.findViewById(R.id.contents);
        like = (TextView) view.findViewById(R.id.like);
        more = view.findViewById(R.id.more);
        view.setTag(this);
    }

    /**
     * article must be non-null; the adapter shows this row only after setArticle has stored one.
     */
    public void bind(final ArticleFragment fragment, final ArticleResponse article, int likeCount, boolean reacted) {
        subject.setText(article.subject);
        writer.setText(article.writerNickname);
        ArticleFragment.setBadge(badge, article.writerMemberLevel);
        contents.setText(article.contents);
        // reacted picks one of two formats for the same count: liked_count once liked, like_count
        // otherwise.
        like.setText(fragment.getString(reacted ? R.string.liked_count : R.string.like_count, likeCount));
        writer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showProfile(article.writerId, true);
            }
        });
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onLikeClicked();
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showMoreMenu();
            }
        });
    }

    /** The row went to the scrap heap: it lets go of the article and its badge. */
    public void onRecycled() {
        badge.setImageDrawable(null);
        writer.setOnClickListener(null);
        like.setOnClickListener(null);
        more.setOnClickListener(null);
    }
}
