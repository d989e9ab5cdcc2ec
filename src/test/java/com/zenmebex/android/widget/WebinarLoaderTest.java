/*
 * Checks that WebinarLoader sends a GET with version and JSON headers and an HMAC-SHA256
 * Authorization header, and that it passes the response body unchanged to the caller's callback. A
 * CompletableFuture carries the body, or the failure, from OkHttp's thread back to the test.
 */
package com.zenmebex.android.widget;

import static org.junit.Assert.*;

import com.zenmebex.android.util.CryptoUtils;

import java.io.IOException;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.*;
import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WebinarLoaderTest {
    @Rule public final MockWebServer server = new MockWebServer();

    @Test public void sendsSignedGetAndHandsOnTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"webinars\":[]}"));
        CompletableFuture<String> body = new CompletableFuture<>();
        WebinarLoader.getInstance(RuntimeEnvironment.getApplication()).asyncRequest(
                server.url("/v1/webinars?page=2").toString(), "secret", new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        body.completeExceptionally(e);
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body so the test can compare it.
                        body.complete(response.body().string());
                    }
                });

        // The five-second limit keeps the test from hanging if no request arrives.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("v1.0", request.getHeader("Accept-Version"));
        assertEquals("application/json", request.getHeader("Accept"));
        assertEquals("application/json", request.getHeader("Content-Type"));
        // The header must hold a word-character signature and a UTC timestamp shaped like
        // yyyy-MM-ddTHH:mm:ssZ.
        Matcher auth = Pattern.compile("HMAC-SHA256 Signature=(\\w+), Timestamp=(\\d{4}-\\d\\d-\\d\\dT[\\d:]{8}Z)")
                .matcher(request.getHeader("Authorization"));
        assertTrue(auth.matches());
        // Recomputing the signature from the timestamp that was sent shows what is signed: the
        // method, the path without its ?page=2 query, the timestamp, and two newlines, all keyed
        // with the secret passed in.
        assertEquals(CryptoUtils.hmacSha256("GET /v1/webinars " + auth.group(2) + "\n\n", "secret"), auth.group(1));
        assertEquals("{\"webinars\":[]}", body.get(5, TimeUnit.SECONDS));
    }
}
