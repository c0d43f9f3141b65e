/*
 * Only the code constructor exists, so this view is created in code, not inflated from layout XML.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * TextView in the app's light Cyrillic font, for the tutorial's texts.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
        // The font is loaded anew for each view.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "HelveticaNeueCyrLight.otf"));
    }
}
