/*
 * Downloads a URL into memory. openStream connects and returns the response body stream, and
 * either read method drains it into a byte array. While reading, it reports the running byte count
 * to an optional listener and hands the listener the finished data before returning it. Both
 * readers use the one listener field, so set it before reading.
 */
package com.tortavia.clingsdk.network;

import com.tortavia.clingsdk.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private final String logTag = FileDownloader.class.getSimpleName();
    private DownloadListener listener = null;

    public interface DownloadListener {
        void onProgress(long nProgress);

        void onComplete(byte[] data);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Logs the server's Content-Length, which is -1 when the server sends none; an error status
     * makes getInputStream throw IOException.
     */
    public InputStream openStream(String strFileUrl) throws IOException {
        InputStream stmIn = null;
        URL url = new URL(strFileUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        stmIn = c.getInputStream();
        DebugLog.debugInfo(logTag, String.format("Got file size: %d", c.getContentLength()));
        return stmIn;
    }

    /**
     * Reads one byte per call, so onProgress fires once per byte. Both streams are closed before
     * onComplete receives the data.
     */
    public byte[] readWithProgress(InputStream stm) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n = -1;
        long nProgress = 0;
        while ((n = stm.read()) != -1) {
            bos.write(n);
            nProgress += 1;
            if (listener != null) {
                listener.onProgress(nProgress);
            }
        }
        byte[] data = bos.toByteArray();
        bos.close();
        stm.close();
        if (listener != null) {
            listener.onComplete(data);
        }
        return data;
    }

    /**
     * Reads up to 2048 bytes at a time, and nProgress is the cumulative total; a 5000-byte body
     * whose reads fill the buffer reports 2048, 4096, 5000.
     */
    public byte[] readBufferedWithProgress(InputStream stm) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int n = 0;
        long nProgress = 0;
        while ((n = stm.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
            nProgress += n;
            if (listener != null) {
                listener.onProgress(nProgress);
            }
        }
        byte[] data = bos.toByteArray();
        bos.close();
        stm.close();
        if (listener != null) {
            listener.onComplete(data);
        }
        return data;
    }
}
