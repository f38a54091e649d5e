/*
 * Stand-in for the magazine engine's download task (the engine's task library is not served):
 * fetches a URL into a file, reporting its progress; the result is the file's path.
 */
package com.aquafadas.utils.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aquafadas.exceptions.NetworkLostException;
import com.aquafadas.exceptions.NoNetworkException;
import com.aquafadas.exceptions.NoSpaceAvailableException;
import com.aquafadas.tasks.SimpleProgress;
import com.aquafadas.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUrlTask extends Task<Object, SimpleProgress, String> {
    private final Context context;
    private final String url;
    private final String path;

    public DownloadUrlTask(Context context, String url, String path) {
        this.context = context;
        this.url = url;
        this.path = path;
    }

    @Override
    protected String process(Object param) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            throw new NoNetworkException("no network for " + url);
        }
        File target = new File(path);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File part = new File(path + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            long length = connection.getContentLengthLong();
            if (parent != null && length > 0 && parent.getUsableSpace() < length) {
                throw new NoSpaceAvailableException("no space for " + path);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return null;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishProgress(percent);
                    }
                }
            } catch (NoSpaceAvailableException e) {
                throw e;
            } catch (IOException e) {
                throw new NetworkLostException(e.getMessage());
            }
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot write " + path);
        }
        return path;
    }
}
