package com.quatetro.blob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CloseShieldOutputStream;

/**
 * Converts BLOB contents to and from their text form in the HR protocol: Base64 (RFC 4648 alphabet, with
 * padding, no line breaks). Decoding ignores characters outside the alphabet, such as line breaks.
 */
public final class BlobUtils {

    private BlobUtils() {
    }

    public static void encodeContent(File source, File target) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(source));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            encodeContent(in, out);
        }
    }

    /** Encodes the rest of the stream to the output stream and flushes it; neither stream is closed. */
    public static void encodeContent(InputStream in, OutputStream out) throws IOException {
        OutputStream encoder = Base64.getEncoder().wrap(new CloseShieldOutputStream(out));
        IOUtils.copy(in, encoder);
        encoder.close();
        out.flush();
    }

    public static void decodeContent(File source, File target) throws IOException {
        try (InputStream in = Base64.getMimeDecoder().wrap(new BufferedInputStream(new FileInputStream(source)));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            IOUtils.copy(in, out);
        }
    }
}
