package com.navercorp.volleyextensions.volleyer.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the multipart library's text field (stubs/).
 */
public class StringPart extends AbstractPart {
    private final String value;

    public StringPart(String name, String value) {
        super(name, null);
        this.value = value;
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }
}
