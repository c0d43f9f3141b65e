/*
 * A clickable text span that hands its stored type and content strings to a SpanClickListener when
 * tapped. It draws only the underline flag, and the listener must be set before the span can be
 * clicked.
 */
package ru.elvodex.lockfree.custom;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableSpanWithParams extends ClickableSpan {
    /**
     * Possible values for type, which onClick passes through unchanged.
     */
    public final static String USER = "user";
    public final static String WWW = "www";
    public final static String HTTP = "http";
    public final static String CLUB = "club";

    protected static final Object TEXT = "TEXT";

    String content = "";
    String type = "";
    Boolean underline = true;
    Integer color = 0xff000000;

    SpanClickListener listener;

    @Override
    public void onClick(View view) {
        listener.onClick(type, content);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUnderline(Boolean underline) {
        this.underline = underline;
    }

    /**
     * Overrides the default link styling, so only the underline setting is applied to the text
     * paint.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(underline);
    }

    public void setSpanClickListener(SpanClickListener listener) {
        this.listener = listener;
    }
}
