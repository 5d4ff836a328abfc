// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// runs requests over HttpURLConnection on background threads and delivers on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {

    private static final int THREAD_COUNT = 4;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "volley-network");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Responses kept by setCustomCache(true), by URL. */
    private final Map<String, Cache.Entry> mCustomCache = new ConcurrentHashMap<String, Cache.Entry>();

    public RequestQueue() {
    }

    /**
     * Runs the request at once; Volley's queue first looks in its disk cache when shouldCache is
     * set, which this stub never does.
     */
    public <T> Request<T> add(final Request<T> request) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!request.isCanceled()) {
                    deliver(request, execute(request));
                }
            }
        });
        return request;
    }

    private <T> Response<T> execute(Request<T> request) {
        long ttlMs = request.getCustomCacheTtlMs();
        if (ttlMs > 0) {
            Cache.Entry entry = mCustomCache.get(request.getUrl());
            if (entry != null && entry.ttl > System.currentTimeMillis()) {
                return request.parseNetworkResponse(
                        new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, entry.responseHeaders));
            }
        }
        NetworkResponse networkResponse;
        try {
            networkResponse = performWithRetries(request);
        } catch (VolleyError e) {
            return Response.error(e);
        }
        Response<T> response = request.parseNetworkResponse(networkResponse);
        if (ttlMs > 0 && response.error == null) {
            Cache.Entry entry = new Cache.Entry();
            entry.data = networkResponse.data;
            entry.responseHeaders = networkResponse.headers;
            entry.ttl = System.currentTimeMillis() + ttlMs;
            mCustomCache.put(request.getUrl(), entry);
        }
        return response;
    }

    private NetworkResponse performWithRetries(Request<?> request) throws VolleyError {
        DefaultRetryPolicy policy = request.getRetryPolicy();
        int timeoutMs = policy.initialTimeoutMs;
        for (int attempt = 0; ; attempt++) {
            try {
                return perform(request, timeoutMs);
            } catch (IOException e) {
                // I/O errors and timeouts are retried; an HTTP error status is not.
                if (attempt >= policy.maxNumRetries || request.isCanceled()) {
                    throw new VolleyError(e);
                }
                timeoutMs += (int) (timeoutMs * policy.backoffMultiplier);
            }
        }
    }

    private NetworkResponse perform(Request<?> request, int timeoutMs) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            byte[] body = request.getBody();
            if (request.getMethod() == Request.Method.POST) {
                connection.setRequestMethod("POST");
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                // A plain VolleyError with no response attached; Volley gives a ClientError or
                // ServerError carrying the status and body.
                throw new VolleyError("HTTP " + status + " for " + request.getUrl());
            }
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    StringBuilder value = new StringBuilder();
                    for (String part : header.getValue()) {
                        if (value.length() > 0) {
                            value.append(", ");
                        }
                        value.append(part);
                    }
                    headers.put(header.getKey(), value.toString());
                }
            }
            return new NetworkResponse(status, readAll(connection), headers);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private <T> void deliver(final Request<T> request, final Response<T> response) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked here, on the main thread where callers cancel.
                if (request.isCanceled()) {
                    return;
                }
                if (response.error == null) {
                    request.deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
            }
        });
    }
}
