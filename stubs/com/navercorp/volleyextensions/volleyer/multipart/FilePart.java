package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.http.ContentType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the multipart library's file part (stubs/): the whole file, under its name.
 */
public class FilePart extends AbstractPart {
    protected final File file;

    public FilePart(String name, File file, ContentType contentType) {
        super(name, contentType);
        this.file = file;
    }

    @Override
    protected String getFileName() {
        return file.getName();
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
    }
}
