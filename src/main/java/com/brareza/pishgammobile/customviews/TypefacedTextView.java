package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.HtmlRemoteImageGetter;

/**
 * TextView in the app's font: the bold font when the text style is bold, the light font otherwise.
 */
public class TypefacedTextView extends AppCompatTextView {

    public TypefacedTextView(Context context) {
        super(context);
        applyAppFont();
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAppFont();
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAppFont();
    }

    private void applyAppFont() {
        Typeface appFont = appTypeface(getContext(), getTypeface());
        if (appFont != null) {
            setTypeface(appFont);
        }
    }

    /**
     * Shows html as styled text with clickable links. Images load in the background; relative
     * image addresses are resolved against the site address.
     */
    public void setTextViewHTML(String html) {
        HtmlRemoteImageGetter imageGetter = new HtmlRemoteImageGetter(this, getContext().getString(R.string.site_address), getContext());
        setText(Html.fromHtml(html == null ? "" : html, imageGetter, null));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The app font matching current's boldness, or null when the application is not AppStarter
     * (layout preview) or its fonts are not loaded yet.
     */
    static Typeface appTypeface(Context context, Typeface current) {
        Context app = context.getApplicationContext();
        if (!(app instanceof AppStarter)) {
            return null;
        }
        boolean bold = current != null && current.isBold();
        return bold ? ((AppStarter) app).getFontBold() : ((AppStarter) app).getFontLite();
    }
}
