package com.naver.glink.android.sdk.ui.write.model;

/**
 * An article being written: b() its id (-1 for a new one), c() its menu, d() its subject, q() its
 * contents, g() whether it is new.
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

    public int b() {
        return articleId;
    }

    public int c() {
        return menuId;
    }

    public String d() {
        return subject;
    }

    public String q() {
        return contents;
    }

    public boolean g() {
        return articleId == -1;
    }
}
