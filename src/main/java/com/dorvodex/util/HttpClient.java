/*
 * Performs blocking HTTP GETs and file downloads over HttpURLConnection, with async variants run
 * on a shared cached thread pool. read and download both go through open, for the 10 s connect and
 * read timeouts, and through copy, for the byte loop. Only downloads report progress. Callbacks
 * run on the worker thread, and a set of in-flight URLs lets callers ask whether a download is
 * already under way.
 */
package com.dorvodex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：异步请求在工作线程中回调，调用方自行切回UI线程
 */
public final class HttpClient {

    /**
     * Threads are created on demand and reused, so concurrent requests never queue behind each
     * other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * URLs of downloads that have started and not yet finished. The set is synchronized because
     * workers remove entries while the UI thread adds and queries them.
     */
    private static final Set<String> DOWNLOADING = Collections.synchronizedSet(new HashSet<String>());

    public interface HttpCallback<T> {
        void onSuccess(T result);

        void onFailure(Exception e);
    }

    public interface DownloadCallback<T> extends HttpCallback<T> {
        void onProgress(int percent);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    private static String read(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Length -1 and no callback, so plain reads report no progress; the body is decoded as
            // UTF-8 whatever charset the server declares.
            copy(in, out, -1, null);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out, long length, DownloadCallback<File> callback)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            // Progress needs a known length, and getContentLengthLong returns -1 without the
            // header, so such downloads report none. 4096 of 8192 bytes gives 50; long arithmetic
            // keeps done * 100 from overflowing on large files.
            if (callback != null && length > 0) {
                callback.onProgress((int) (done * 100 / length));
            }
        }
    }

    public static void get(final String url, final HttpCallback<String> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = read(url);
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                // onSuccess is called outside the try, so only a failed request reaches onFailure.
                callback.onSuccess(result);
            }
        });
    }

    /**
     * 同步请求，失败返回null
     */
    public static String get(String url) {
        try {
            return read(url);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isDownloading(String url) {
        return DOWNLOADING.contains(url);
    }

    /**
     * 下载文件到path；地址不存在时以FileNotFoundException回调失败
     */
    public static void download(final String url, final String path, final DownloadCallback<File> callback) {
        // Marked before the task is queued, so isDownloading is already true when this returns.
        DOWNLOADING.add(url);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                try {
                    HttpURLConnection conn = open(url);
                    try (InputStream in = conn.getInputStream()) {
                        // Folders are created only after getInputStream has succeeded, so a failed
                        // request makes no directories.
                        file.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(file)) {
                            copy(in, out, conn.getContentLengthLong(), callback);
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    // The URL is removed before either callback runs, so a callback that restarts
                    // the same download does not find it marked. A missing address surfaces here
                    // as FileNotFoundException from getInputStream.
                    DOWNLOADING.remove(url);
                    callback.onFailure(e);
                    return;
                }
                DOWNLOADING.remove(url);
                callback.onSuccess(file);
            }
        });
    }
}
