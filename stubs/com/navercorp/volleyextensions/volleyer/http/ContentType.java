package com.navercorp.volleyextensions.volleyer.http;

/**
 * Stand-in for the multipart library's content type (stubs/): the MIME type of a part.
 */
public class ContentType {
    private final String mimeType;

    private ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static ContentType createContentType(String mimeType) {
        return new ContentType(mimeType);
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
