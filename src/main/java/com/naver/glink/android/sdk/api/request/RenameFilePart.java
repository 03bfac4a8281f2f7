package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file part sent under its name URL-encoded in UTF-8, so that names outside ASCII survive the
 * part's header.
 */
public class RenameFilePart extends FilePart {

    public RenameFilePart(String name, File file, ContentType contentType) {
        super(name, file, contentType);
    }

    @Override
    protected String getFileName() {
        try {
            // URLEncoder does form encoding, so a space becomes "+": "my photo.jpg" is sent as
            // "my+photo.jpg".
            return URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only meets the checked exception.
            return file.getName();
        }
    }
}
