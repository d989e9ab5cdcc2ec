/*
 * A text view that downloads an image from a URL and shows it as its left compound drawable. Each
 * setImageURL overload passes through to the four-argument form. That form tags the view with the
 * URL and starts an asynchronous request through ImageLoader. It decodes the response body into a
 * bitmap on the callback thread and posts the result to the main looper. There a tag check drops
 * results for URLs the view no longer shows, and onImageLoadFinished sizes and optionally rounds
 * the drawable, then runs the onLoadFinished callback.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WebTextImageView extends AppCompatTextView {
    static final String LOG_TAG = "org.ifa.gd.usaevents.WebTextImageView";

    /**
     * Holds only the latest request from setImageURL; a new request replaces the reference, and
     * onDetachedFromWindow cancels whatever it holds.
     */
    private Call call;
    /**
     * Runs on the main thread after each result that passes the tag check, even when no bitmap was
     * decoded.
     */
    private Runnable onLoadFinished;

    public WebTextImageView(Context context) {
        super(context);
    }

    public WebTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebTextImageView(Context context, Drawable drawable) {
        super(context);

        // setCompoundDrawables uses the drawable's existing bounds, so the caller must set them
        // before passing it in.
        setCompoundDrawables(drawable, null, null, null);
    }

    public void setOnLoadFinished(Runnable onLoadFinished){
        this.onLoadFinished = onLoadFinished;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(call != null)
            ImageLoader.getInstance(getContext()).cancelRequest(call);
    }

    public void setImageURL(String url) {
        // Zero height and width mean the bitmap's own dimensions are used.
        setImageURL(url, 0, 0, false);
    }

    public void setImageURL(String url, boolean isRound) {
        setImageURL(url, 0, 0, isRound);
    }

    public void setImageURL(String url, final int height, final int width) {
        setImageURL(url, height, width, false);
    }

    public void setImageURL(final String url, final int height, final int width, final boolean isRound) {

        // The tag records the URL the view currently wants, and the posted runnable compares
        // against it, so a later call supersedes this one.
        setTag(url);

        call = ImageLoader.getInstance(getContext()).asyncRequest(url, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.e(LOG_TAG, "Unexpected response " + e.getMessage());
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG, "Unexpected response " + response.code());
                }

                InputStream inputStream = response.body().byteStream();
                final Bitmap bitmap = UI.decodeStream(inputStream, null);
                if (inputStream!=null) {
                    inputStream.close();
                }

                // Only apply the image if the view still shows the same URL
                Runnable runnable = () -> {
                    if ((getTag()==null) || (!getTag().toString().equals(url))) return;

                    onImageLoadFinished(bitmap, height, width, isRound);
                };

                // OkHttp delivers callbacks on a background thread, but views and drawables must
                // be changed on the UI thread.
                new Handler(Looper.getMainLooper()).post(runnable);

            }
        });

    }

    private void onImageLoadFinished(Bitmap bitmap, int height, int width, boolean isRound){
        if (bitmap != null) {
            // Example: height 48 and width 0 with a 200x100 bitmap gives bounds 100 wide by 48
            // tall.
            int actualHeight = height > 0 ? height : bitmap.getHeight();
            int actualWidth = width > 0 ? width : bitmap.getWidth();

            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            drawable.setBounds(0, 0, actualWidth, actualHeight);
            drawable.setCircular(isRound);
            setCompoundDrawables(drawable, null, null, null);
        }

        // Reached even when decoding returned null, in which case the existing drawable is left in
        // place.
        if (onLoadFinished!=null) {
            onLoadFinished.run();
        }
    }

}
