/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which no registry serves: only what the app
 * calls. Each request is handed on to okhttp3, and every callback runs on the Android main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static OkHttpClient client = new OkHttpClient();

    /** Replaces the client that every request goes through. */
    public static void initClient(OkHttpClient okHttpClient) {
        // Unlike okhttputils, where only the first initClient call sets the client, each call here
        // replaces it.
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /** A failed request, a non-2xx answer or a body that can't be read calls onError. */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public void execute(final Callback callback) {
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sendError(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, code " + response.code());
                        }
                        final Object result = callback.parseNetworkResponse(response, 0);
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, 0);
                            }
                        });
                    } catch (Exception e) {
                        sendError(call, e);
                    } finally {
                        response.close();
                    }
                }

                private void sendError(final Call call, final Exception e) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }
            });
        }
    }
}
