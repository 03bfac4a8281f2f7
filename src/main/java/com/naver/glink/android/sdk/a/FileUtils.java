package com.naver.glink.android.sdk.a;

import java.io.File;
import java.net.URLConnection;

public class FileUtils {

    /**
     * The file's content type, guessed from its name; application/octet-stream when unknown.
     */
    public static String getContentType(File file) {
        // Goes by the name's extension only, never the bytes: "photo.png" gives image/png.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }
}
