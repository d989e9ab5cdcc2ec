/*
 * Starts asynchronous HTTP GET requests through an OkHttp client held by a lazily created shared
 * instance. Callers keep the returned Call if they want to cancel it later.
 */
package com.zenmebex.android.widget;

import android.content.Context;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Loads images through one shared OkHttp client.
 */
public class ImageLoader {

    private static ImageLoader instance = null;
    private OkHttpClient client;

    public ImageLoader(Context context){
        client = new OkHttpClient();
    }

    /**
     * The first call creates the instance; later calls return it and ignore their context.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public Call asyncRequest(String url, Callback callback){
        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        // The enqueue call returns at once, and the callback fires later on another thread. The
        // returned Call is the handle that cancelRequest needs.
        call.enqueue(callback);
        return call;
    }

    public void cancelRequest(Call call){
        call.cancel();
    }

}
