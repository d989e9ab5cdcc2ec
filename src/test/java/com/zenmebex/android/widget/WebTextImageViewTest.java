/*
 * Runs WebTextImageView against a local MockWebServer under Robolectric. The tests check which
 * image becomes the left compound drawable, how often the load-finished listener runs, and what
 * the view logs under its tag. Loads complete on background threads and post their results, so
 * each wait polls the main looper until a condition holds. The finished counter shows whether a
 * load counted as complete.
 */
package com.zenmebex.android.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebTextImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule public final MockWebServer server = new MockWebServer();
    private final AtomicInteger finished = new AtomicInteger();
    private final WebTextImageView view = new WebTextImageView(context);

    @Before public void setUp() {
        // Each finished load increments the counter that finish() waits on.
        view.setOnLoadFinished(finished::incrementAndGet);
    }

    /**
     * Serves a blank PNG of the given size, so the tests can tell results apart by drawable
     * bounds.
     */
    private static MockResponse png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds. Each round runs queued
        // main-thread work so that posted callbacks can fire.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold at the limit.
        assertTrue(done.getAsBoolean());
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private void finish(int count) throws InterruptedException {
        await(() -> finished.get() == count);
    }

    private Drawable left() {
        return view.getCompoundDrawables()[0];
    }

    private boolean logged(String message) {
        // Matches the whole message exactly against every entry logged under the view's tag.
        return ShadowLog.getLogsForTag(WebTextImageView.LOG_TAG).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test public void showsServedImageAtOwnOrGivenSizeAndRound() throws Exception {
        // Queues one response for each of the three loads below.
        for (int i = 0; i < 3; i++) server.enqueue(png(200, 100));
        view.setImageURL(url("/a.png"));
        finish(1);
        assertEquals(new Rect(0, 0, 200, 100), left().getBounds());
        view.setImageURL(url("/b.png"), 40, 0);
        finish(2);
        // With the arguments 40 and 0, the bounds come out 200 by 40: the served width stays and
        // the height becomes 40.
        assertEquals(new Rect(0, 0, 200, 40), left().getBounds());
        view.setImageURL(url("/c.png"), true);
        finish(3);
        assertTrue(((RoundedBitmapDrawable) left()).isCircular());
    }

    @Test public void constructorsFromCodeAndLayout() {
        Drawable drawable = new ColorDrawable();
        assertSame(drawable, new WebTextImageView(context, drawable).getCompoundDrawables()[0]);
        // A view built from an empty attribute set starts with no left drawable.
        assertNull(new WebTextImageView(context, Robolectric.buildAttributeSet().build()).getCompoundDrawables()[0]);
    }

    @Test public void onlyLatestUrlAppliesAndDetachCancels() throws Exception {
        server.enqueue(png(50, 50).setHeadersDelay(300, TimeUnit.MILLISECONDS));
        server.enqueue(png(200, 100));
        view.setImageURL(url("/slow.png"));
        // Waiting for the slow request ensures it is in flight before the URL is replaced.
        server.takeRequest();
        view.setImageURL(url("/fast.png"));
        finish(1);
        // Sleeping past the 300 ms delay lets the stale response arrive. The count staying at 1
        // and the width staying 200 show that it was ignored.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
        assertEquals(200, left().getBounds().width());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        // NO_RESPONSE holds the request open, so only detaching the view can end it.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        view.setImageURL(url("/held.png"));
        server.takeRequest();
        root.removeView(view);
        // Detaching cancels the call, which is logged as Canceled and does not count as a finished
        // load.
        await(() -> logged("Unexpected response Canceled"));
        assertEquals(1, finished.get());
    }

    @Test public void errorStatusIsLoggedAndRefusedConnectionDoesNotFinish() throws Exception {
        // A 404 still counts as a finished load, but it is logged and leaves no drawable.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        view.setImageURL(url("/missing.png"));
        finish(1);
        assertTrue(logged("Unexpected response 404"));
        assertNull(left());

        // With the server shut down, the next connection is refused. The wait is for the second
        // log entry, and the count must still be 1 afterwards.
        server.shutdown();
        view.setImageURL(url("/refused.png"));
        await(() -> ShadowLog.getLogsForTag(WebTextImageView.LOG_TAG).size() == 2);
        // Runs any callback that was posted, so a late finish would be counted before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
    }
}
