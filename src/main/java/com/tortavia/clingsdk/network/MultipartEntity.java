/*
 * Assembles a multipart/form-data request body entirely in an in-memory buffer, for use as an
 * Apache HttpEntity. Callers add text parts, file-part headers and raw bytes in the order they
 * should appear, then call finishBody to write the closing boundary. The length, content and
 * writeTo all read the buffer as it stands at the moment of the call. The Content-Type header
 * carries the same boundary that separates the parts, so the boundary must not change after the
 * first part is written.
 */
package com.tortavia.clingsdk.network;

import android.text.TextUtils;

import com.tortavia.clingsdk.util.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartEntity implements HttpEntity {
    private String logTag = MultipartEntity.class.getSimpleName();
    /**
     * Alphabet for random boundaries: 64 symbols.
     */
    private static final char[] boundaryChars = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final String crlf = "\r\n";
    private final String space = " ";
    private final String contentTypePrefix = "Content-Type: ";
    private final String dispositionPrefix = "Content-Disposition: ";

    private final String textPlainType = "text/plain; charset=UTF-8";
    private final String octetStreamType = "application/octet-stream";
    private final byte[] binaryTransferHeader = "Content-Transfer-Encoding: binary\r\n\r\n".getBytes();
    private final byte[] eightBitTransferHeader = "Content-Transfer-Encoding: 8bit\r\n\r\n".getBytes();
    private String boundary = null;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();// store the bytes will be send out;

    public MultipartEntity() {
        boundary = generateBoundary();
    }

    public MultipartEntity(String boundary) {
        setBoundary(boundary);
    }

    public void setBoundary(String boundary) {
        DebugLog.enableTag(logTag);
        this.boundary = boundary;
    }

    /**
     * Draws 30 characters from boundaryChars with java.util.Random; the result is not checked
     * against the part contents.
     */
    private final String generateBoundary() {
        final StringBuffer buffer = new StringBuffer();
        final Random rand = new Random();
        final int count = 30;
        for (int i = 0; i < count; ++i) {
            buffer.append(boundaryChars[rand.nextInt(boundaryChars.length)]);
        }
        return buffer.toString();
    }

    /**
     * Each part opens with -- plus the boundary and CRLF.
     */
    private void writeBoundary() throws IOException {
        final byte[] boundaryHead = ("--" + boundary + crlf).getBytes("UTF-8");
        buffer.write(boundaryHead);
    }

    /**
     * Produces the boundary line, a Content-Disposition line with the name, a blank CRLF line, the
     * UTF-8 value, then CRLF.
     */
    public void addTextPart(String key, String value) {
        try {
            writePart(key, value.getBytes("UTF-8"), textPlainType, eightBitTransferHeader, "", null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void writePart(String key, byte[] payload, String mimeType, byte[] transferEncoding, String filename, String filetype) {
        try {
            this.writeBoundary();
            buffer.write(this.buildContentDisposition(key, filename));
            // With a filetype, this writes Content-Type: image/<filetype> with no line ending, so
            // the caller must supply the CRLFs that end that header and the header block. Without
            // a filetype, a single CRLF ends the headers.
            if (filetype != null && filetype.length() > 0) {
                buffer.write(("Content-Type: image/" + filetype).getBytes("UTF-8"));
            } else {
                buffer.write(crlf.getBytes("UTF-8"));
            }
            if (payload != null) {
                buffer.write(payload);
            }
            buffer.write(crlf.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the part headers, then one extra CRLF. With null data and filetype png, the result is
     * the disposition line, then Content-Type: image/png, then CRLF CRLF, which ends the headers.
     * The payload can then follow through appendBytes, as PictureUploader does.
     */
    public void addFilePart(String key, byte[] data, String filename, String filetype) {
        this.writePart(key, data, octetStreamType, binaryTransferHeader, filename, filetype);
        try {
            buffer.write(crlf.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the raw bytes followed by a CRLF, which separates the payload from the next boundary;
     * null adds nothing.
     */
    public void appendBytes(byte[] bytes) {
        if (bytes != null) {
            try {
                buffer.write(bytes);
                buffer.write(this.crlf.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * key and filename are inserted verbatim between quotes, and filename is added only when it is
     * non-empty.
     */
    private byte[] buildContentDisposition(String key, String filename) {
        StringBuilder sb = new StringBuilder();
        byte[] data = null;
        sb.append("Content-Disposition: form-data; name=\"" + key + "\"");
        if (!TextUtils.isEmpty(filename)) {
            sb.append("; filename=\"" + filename + "\"");
        }
        sb.append(crlf);
        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Closing delimiter: the boundary with a trailing --. Call it once, after the last part.
     */
    public void finishBody() {
        final String endBoundary = "--" + boundary + "--" + crlf;
        try {
            buffer.write(endBoundary.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact byte count of everything written so far, so call finishBody first.
     */
    public long getContentLength() {
        return buffer.size();
    }

    public Header getContentType() {
        String value = "multipart/form-data; boundary=" + boundary;
        return new BasicHeader("Content-Type", value);
    }

    /**
     * The body is fully buffered and has a known length, so it is not sent chunked.
     */
    public boolean isChunked() {
        return false;
    }

    public boolean isRepeatable() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(buffer.toByteArray());
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public void consumeContent() {
        // isStreaming always returns false, so this never throws.
        if (isStreaming()) {
            throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
        }
    }

    /**
     * Returns a fresh stream over a copy of the buffer on each call.
     */
    @Override
    public InputStream getContent() {
        byte[] bytes = buffer.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String toString() {
        // Decodes the buffer with the platform default charset; PictureUploader uses this for
        // debug logging.
        return buffer.toString();
    }
}
