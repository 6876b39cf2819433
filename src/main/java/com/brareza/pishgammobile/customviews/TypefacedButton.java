package com.brareza.pishgammobile.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button in the app's font: the bold font when the text style is bold, the light font otherwise.
 */
public class TypefacedButton extends AppCompatButton {

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAppFont();
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAppFont();
    }

    private void applyAppFont() {
        Typeface appFont = TypefacedTextView.appTypeface(getContext(), getTypeface());
        if (appFont != null) {
            setTypeface(appFont);
        }
    }
}
