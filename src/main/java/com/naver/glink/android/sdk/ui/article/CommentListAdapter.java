/*
 * Turns an article, or a reply thread's parent comment, plus a page of comments into ListView
 * rows, with up to two rows before the comments. In a top-level list the header row shows the
 * article through ContentViewHolder; in a reply thread it shows the parent comment through
 * CommentViewHolder. A "previous" row follows while prevPage is above zero. Each setter stores its
 * data and calls notifyDataSetChanged. getCount, getItem and getItemViewType all work from
 * headerCount, so positions stay consistent whatever order the setters run in.
 */
package com.naver.glink.android.sdk.ui.article;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.ui.article.holder.CommentViewHolder;
import com.naver.glink.android.sdk.ui.article.holder.ContentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an article screen: the article (or, in a reply thread, the parent comment), a row
 * that loads the page before when there is one, then the comments.
 */
public class CommentListAdapter extends BaseAdapter {
    /**
     * View type ids returned by getItemViewType; each must stay below the 3 from getViewTypeCount.
     */
    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_COMMENT = 1;
    private static final int TYPE_PREVIOUS = 2;

    private final LayoutInflater inflater;
    private final ArticleFragment fragment;
    /**
     * True for an article's own list, false for a reply thread; picks which field fills the header
     * row.
     */
    private final boolean isTopLevel;
    private ArticleResponse article;
    private CommonComment parentComment;
    private int likeCount;
    private boolean reacted;
    /**
     * The page the "previous" row reloads; 0 hides that row.
     */
    private int prevPage;
    private final List<CommonComment> comments = new ArrayList<>();

    public CommentListAdapter(Context context, ArticleFragment fragment, boolean isTopLevel) {
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        this.isTopLevel = isTopLevel;
    }

    public void setArticle(ArticleResponse article) {
        this.article = article;
        notifyDataSetChanged();
    }

    public void setParentComment(CommonComment parentComment) {
        this.parentComment = parentComment;
        notifyDataSetChanged();
    }

    public void setComments(CommentsResponse.Result result) {
        comments.clear();
        comments.addAll(result.commentList);
        // For example, a result whose isLastRequest is false and whose prevPage is 3 adds a row
        // that reloads page 3; the last request adds none.
        prevPage = result.isLastRequest() ? 0 : result.pageModel.prevPage;
        notifyDataSetChanged();
    }

    public void addComment(CommonComment comment) {
        comments.add(comment);
        notifyDataSetChanged();
    }

    /** A saved comment replaces its row; a deleted one leaves the list. */
    public void updateComment(CommentPostResponse response) {
        if (response == null || response.result == null || response.result.comment == null) {
            return;
        }
        CommonComment changed = response.result.comment;
        // Matches by commentNo and changes only the first match; an unknown comment leaves the
        // list as it was, though the list is still notified.
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).commentNo == changed.commentNo) {
                if (changed.deleted) {
                    comments.remove(i);
                } else {
                    comments.set(i, changed);
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void updateLike(ArticleFragment.LikeEvent likeEvent) {
        likeCount = likeEvent.likeCount;
        reacted = likeEvent.reacted;
        notifyDataSetChanged();
    }

    /** Binds the rows from first to last again in place. */
    public void refreshViews(ListView listView, int first, int last) {
        // Stops at getCount, so a range past the data binds nothing; first must be the list's
        // first visible position for each child to line up with its position.
        for (int position = first; position <= last && position < getCount(); position++) {
            getView(position, listView.getChildAt(position - first), listView);
        }
    }

    private boolean hasHeader() {
        return isTopLevel ? article != null : parentComment != null;
    }

    /**
     * Example: an article and prevPage 2 give 2, so comment 0 sits at position 2; no article and
     * prevPage 0 give 0.
     */
    private int headerCount() {
        return (hasHeader() ? 1 : 0) + (prevPage > 0 ? 1 : 0);
    }

    @Override
    public int getCount() {
        return headerCount() + comments.size();
    }

    @Override
    public Object getItem(int position) {
        // Header positions have no item; the comment branch of getView reads null as the parent
        // comment.
        return position < headerCount() ? null : comments.get(position - headerCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can hold the article or parent comment; with no header, position 0 is
        // the previous row when prevPage is above 0.
        if (position == 0 && hasHeader()) {
            return isTopLevel ? TYPE_CONTENT : TYPE_COMMENT;
        }
        return position < headerCount() ? TYPE_PREVIOUS : TYPE_COMMENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_CONTENT: {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.row_content, parent, false);
                // A reused view carries its holder as the tag set by the holder's constructor.
                ContentViewHolder holder = convertView != null ? (ContentViewHolder) view.getTag() : new ContentViewHolder(view);
                holder.bind(fragment, article, likeCount, reacted);
                return view;
            }
            case TYPE_PREVIOUS: {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.row_previous, parent, false);
                // Copies prevPage so the click reloads the page shown at bind time, even if
                // setComments changes it later.
                final int page = prevPage;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.reloadComments(page, page);
                    }
                });
                return view;
            }
            default: {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.row_comment, parent, false);
                CommentViewHolder holder = convertView != null ? (CommentViewHolder) view.getTag() : new CommentViewHolder(view);
                Object item = getItem(position);
                holder.bind(fragment, item == null ? parentComment : (CommonComment) item);
                return view;
            }
        }
    }
}
