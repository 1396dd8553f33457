/*
 * Stand-in for okhttputils' callback base (see OkHttpUtils): parseNetworkResponse runs on
 * okhttp's thread, the other methods on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** progress is the fraction of total received so far, from 0 to 1. */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
