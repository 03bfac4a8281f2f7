package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.http.ContentType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the multipart library's part (stubs/): one part of a multipart/form-data body,
 * written with its boundary line, its headers and its content.
 */
public abstract class AbstractPart {
    private final String name;
    private final ContentType contentType;

    protected AbstractPart(String name, ContentType contentType) {
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    /** The file name the part is sent under; null for a plain field. */
    protected String getFileName() {
        return null;
    }

    protected abstract void writeContent(OutputStream out) throws IOException;

    public void write(OutputStream out, String boundary) throws IOException {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (getFileName() != null) {
            head.append("; filename=\"").append(getFileName()).append('"');
        }
        head.append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        writeContent(out);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
