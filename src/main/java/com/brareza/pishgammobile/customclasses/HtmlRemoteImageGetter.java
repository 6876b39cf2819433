package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;

/**
 * Supplies images for Html.fromHtml. Each img tag gets an empty placeholder at once, and the
 * picture is filled in when its download finishes.
 */
public class HtmlRemoteImageGetter implements Html.ImageGetter {
    TextView container;
    URI baseUri;
    boolean matchParentWidth;
    /**
     * Static, so every instance shares the context of the most recently constructed getter.
     */
    public static Context mContext;

    /**
     * No base URI is set here, so only absolute image sources can be loaded. A relative one fails
     * and its placeholder stays blank.
     */
    public HtmlRemoteImageGetter(TextView textView, Context ctx) {
        this.container = textView;
        this.matchParentWidth = false;
        mContext = ctx;
    }

    public HtmlRemoteImageGetter(TextView textView, String baseUrl, Context ctx) {
        this.container = textView;
        if (baseUrl != null) {
            this.baseUri = URI.create(baseUrl);
        }
        mContext = ctx;
    }

    public HtmlRemoteImageGetter(TextView textView, String baseUrl, boolean matchParentWidth, Context ctx) {
        this.container = textView;
        this.matchParentWidth = matchParentWidth;
        if (baseUrl != null) {
            this.baseUri = URI.create(baseUrl);
        }

        mContext = ctx;
    }

    @Override
    public Drawable getDrawable(String source) {
        UrlDrawable urlDrawable = new UrlDrawable();


        ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(urlDrawable, this,
                container,
                matchParentWidth);

        getterTask.execute(source);

        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
        return urlDrawable;
    }


    /**
     * Static inner {@link AsyncTask} that keeps a {@link WeakReference} to the {@link UrlDrawable}
     * and {@link HtmlRemoteImageGetter}.
     * <p/>
     * This step helps to avoid possible memory leaks when the Activity holding the TextView is destroyed.
     */
    private static class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        private final WeakReference<HtmlRemoteImageGetter> imageGetterReference;
        private final WeakReference<UrlDrawable> drawableReference;
        private final WeakReference<View> containerReference;
        private String source;
        private boolean matchParentWidth;
        private float scale;
        /**
         * Height-to-width ratio of the loaded image. It stays 1, giving a square, if it cannot be
         * computed.
         */
        private float heightRatio=1;

        public ImageGetterAsyncTask(UrlDrawable d, HtmlRemoteImageGetter imageGetter,
                                    View container, boolean matchParentWidth) {
            this.drawableReference = new WeakReference<UrlDrawable>(d);
            this.imageGetterReference = new WeakReference<HtmlRemoteImageGetter>(imageGetter);
            this.containerReference = new WeakReference<View>(container);
            this.matchParentWidth = matchParentWidth;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            this.source = params[0];
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result == null) {
            } else {
                // The placeholder is sized with the same formula as the fetched image so the
                // TextView reserves matching space. Width is screen width minus 50dp, and height
                // is that width times heightRatio. On a 1080px screen at 3x density, 50dp is 150px,
                // so a 400x200 image gets bounds of 930x465.
                UrlDrawable urlDrawable = drawableReference.get();
                if (urlDrawable == null) {
                    return;
                }
                // change the reference of the current drawable to the result from the HTTP call
                urlDrawable.setBounds(0, 0, GC.getScreenWidth(mContext)-GC.dpToPx(50), (int)((GC.getScreenWidth(mContext)-GC.dpToPx(50))*heightRatio));
                urlDrawable.drawable = result;

                HtmlRemoteImageGetter imageGetter = imageGetterReference.get();
                if (imageGetter == null) {
                    return;
                }

                imageGetter.container.invalidate();
                // re-set text so the container lays out the loaded image
                imageGetter.container.setText(imageGetter.container.getText());
            }
        }

        /**
         * Get the Drawable from URL
         */
        public Drawable fetchDrawable(String urlString) {
            // Any failure returns null and leaves the placeholder empty. This covers an
            // unreachable URL, a relative source with no base URI, or an undecodable stream.
            try {
                InputStream is = fetch(urlString);
                Drawable drawable = Drawable.createFromStream(is, "src");
                is.close();
                scale = getScale(drawable);

                try {
                    // The dp conversion is applied to both sides, so the result is essentially the
                    // intrinsic height divided by the intrinsic width.
                    heightRatio = (float) GC.dpToPx(drawable.getIntrinsicHeight()) / GC.dpToPx(drawable.getIntrinsicWidth());
                }catch (Exception ex){
                }

                drawable.setBounds(0, 0, GC.getScreenWidth(mContext)-GC.dpToPx(50), (int)((GC.getScreenWidth(mContext)-GC.dpToPx(50))*heightRatio));
                return drawable;
            } catch (Exception e) {
                return null;
            }
        }

        private float getScale(Drawable drawable) {
            float scale = 1;

            View container = containerReference.get();
            if (matchParentWidth && container != null) {
                scale = (float) (container.getWidth()) / drawable.getIntrinsicWidth();
            }

            return scale;
        }

        private InputStream fetch(String address) throws IOException {
            HtmlRemoteImageGetter imageGetter = imageGetterReference.get();
            if (imageGetter == null) {
                return null;
            }

            URL url = imageGetter.baseUri != null ?
                    imageGetter.baseUri.resolve(address).toURL() : URI.create(address).toURL();

            return (InputStream) url.getContent();
        }

    }

    /**
     * Actual {@link BitmapDrawable} object used by the {@link TextView} #setText
     * to display the Image of the URL passed to the {@link Html} lib
     */
    public class UrlDrawable extends BitmapDrawable {
        /**
         * Stays null until the download completes, so draw paints nothing before then.
         */
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
