/*
 * doRequest starts a new thread that runs post, then hands the result to a main-looper Handler,
 * which checks mCancelled just before calling the listener. post sends the form that encode
 * builds, records the status code, and reads the whole body as UTF-8. The two volatile fields are
 * written on the worker thread and read on the main thread. Requests made on one instance share
 * both fields, and a cancel is never undone, so doCancel silences every pending and later request
 * of that instance.
 */
package com.velmenex.mobile.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a form off the main thread and hands the reply body to the listener on the main thread:
 * null when the request fails or the status is not 2xx. After doCancel the listener is never
 * called.
 */
public class ConfigInfoTask {

    /**
     * Bound to the main looper whichever thread builds the task, so the listener always runs on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so a flag set by doCancel on one thread is seen by the callback on the main
     * thread.
     */
    private volatile boolean mCancelled = false;
    private volatile int mStatusCode = 0;

    public static ConfigInfoTask newInstance() {
        return new ConfigInfoTask();
    }

    /**
     * Returns at once and the reply arrives later. listener must not be null, because it is called
     * without a check.
     */
    public void doRequest(Context context, final String url, final Map<String, String> params,
                          final ConfigInfoListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String reply = post(url, params);
                // The cancel check sits inside the posted runnable, so a cancel made while the
                // request is in flight still stops the callback. The network exchange itself runs
                // to its end.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelled) {
                            listener.onGotConfigInfo(reply);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The last reply's HTTP status, 0 before one arrives.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    public void doCancel() {
        mCancelled = true;
    }

    private String post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it too
            // ends as a null reply.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15-second connect and read timeouts; a timeout throws SocketTimeoutException, an
            // IOException, and yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            os.write(encode(params).getBytes("UTF-8"));
            os.close();

            // Stored before the range check, so getStatusCode reports a 404, for example, even
            // though the listener gets null.
            mStatusCode = connection.getResponseCode();
            // Only 200 to 299 count as success. A 204 passes and yields the empty body, while a
            // 500 yields null.
            if (mStatusCode < 200 || mStatusCode > 299) {
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 and decodes only once the body is
            // complete, so no multi-byte UTF-8 character is split.
            for (int n; (n = is.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            is.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs after success, after a status outside the range, and after an IOException
                // alike.
                connection.disconnect();
            }
        }
    }

    /**
     * A null value is sent as "".
     */
    static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        // Joins entries with '&' in the map's iteration order, and a null map gives "". Example:
        // {a="1 2", b=null} becomes "a=1+2&b=", because URLEncoder turns a space into '+'.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return sb.toString();
    }
}
