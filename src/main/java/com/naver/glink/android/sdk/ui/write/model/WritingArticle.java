/*
 * An immutable value holding what a save request needs: article id, menu id, subject and contents.
 */
package com.naver.glink.android.sdk.ui.write.model;

/**
 * An article being written; its id is -1 for a new one.
 */
public class WritingArticle {
    private final int articleId;
    private final int menuId;
    private final String subject;
    private final String contents;

    public WritingArticle(int articleId, int menuId, String subject, String contents) {
        this.articleId = articleId;
        this.menuId = menuId;
        this.subject = subject;
        this.contents = contents;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getSubject() {
        return subject;
    }

    public String getContents() {
        return contents;
    }

    /**
     * -1 marks a new article; an id of 5 means an edit of article 5.
     */
    public boolean isNewArticle() {
        return articleId == -1;
    }
}
