package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A slice of a file as one part, under the file's name: length bytes from offset start, cut short
 * at the file's end.
 */
public class BytePart extends FilePart {
    private final long start;
    /**
     * An int, so a slice holds at most Integer.MAX_VALUE bytes.
     */
    private final int length;

    public BytePart(String name, ContentType contentType, File file, long start, int length) {
        super(name, file, contentType);
        this.start = start;
        this.length = length;
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        // The file is opened anew on every write, so writing the body again starts again at start.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int left = length;
            int read;
            // Reads never go past what is left; -1 ends the loop early, so a slice past the end is
            // shorter: a 10000-byte file with start 8192 and length 8192 writes 1808 bytes.
            while (left > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }
}
