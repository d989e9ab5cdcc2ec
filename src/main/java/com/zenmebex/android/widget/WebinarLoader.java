/*
 * Sends signed GET requests for JSON through one shared OkHttp client. getInstance lazily creates
 * a single instance. asyncRequest builds a request with version, JSON and Authorization headers,
 * enqueues it and returns the Call so callers can cancel it. The Authorization value comes from
 * authorizationHeader, which signs the method, URL path and current timestamp with HMAC-SHA256
 * using the given secret.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.net.Uri;

import com.zenmebex.android.util.CryptoUtils;
import com.zenmebex.android.util.DateFormats;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WebinarLoader {

    public static final String LOG_TAG = "org.ifa.gd.usaevents.WebinarLoader";

    private static WebinarLoader instance = null;
    /**
     * Shared by all requests, with a 10-second connect timeout and a 30-second read timeout.
     */
    private OkHttpClient client;

    public WebinarLoader(Context context){

        client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Only the first caller's context is used; once the instance exists, later contexts are
     * ignored.
     */
    public static WebinarLoader getInstance(Context context) {
        if (instance == null) {
            instance = new WebinarLoader(context);
        }
        return instance;
    }

    public Call asyncRequest(String url, String secret, Callback callback){

        String authorization = authorizationHeader(url, secret);
        Request request = new Request.Builder()
                .header("Accept-Version", "v1.0")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", authorization)
                .url(url)
                .build();

        Call call = client.newCall(request);
        // enqueue runs the request on OkHttp's dispatcher threads, so the callback is invoked off
        // the main thread.
        call.enqueue(callback);
        return call;

    }

    String authorizationHeader(String url, String secret){
        // Fixed to GET, which matches the request built above, since it sets no method and OkHttp
        // defaults to GET.
        String action = "GET";
        String path = Uri.parse(url).getPath();
        String timeStamp = DateFormats.getServerFormat().format(new Date());

        // Signs method, path and timestamp; an empty signature is sent if signing fails
        String toSign = String.format("%s %s %s\n\n", action, path, timeStamp);
        String hmacSha256 = "";
        try {
            // The signed text is the method, the path and the timestamp separated by single
            // spaces, followed by two newlines.
            hmacSha256 = CryptoUtils.hmacSha256(toSign, secret);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        } catch (InvalidKeyException e){
            e.printStackTrace();
        }

        // The header carries the same timestamp string that was signed.
        return String.format("HMAC-SHA256 Signature=%s, Timestamp=%s", hmacSha256, timeStamp);
    }

}
