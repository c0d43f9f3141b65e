/*
 * Turns post text into one styled string in which each segment is a ClickableSpanWithParams that
 * reports a type and content to a SpanClickListener. setTextWithSpans matches the text against a
 * single pattern, classifies each match as a user mention, club mention, http link, www link or
 * plain text, appends it, and spans exactly the appended range. Mentions display only their name,
 * so the shown text can be shorter than the input.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithSpans extends TextView {

	public TextViewWithSpans(Context context) {
		super(context);
	}

	public void setTextWithSpans(String text, final SpanClickListener listener) {
		// A highlight colour of 0 is transparent, so pressed spans are not tinted.
		this.setHighlightColor(0);
		// Newlines are swapped for a marker because '.' in the pattern does not match line
		// terminators, and the plain-text alternative would otherwise stop at each newline. Each
		// match restores them.
		String s = text.replaceAll("\n", "*aA66*");
		SpannableStringBuilder spantext = new SpannableStringBuilder();
		SpannableStringBuilder temp = new SpannableStringBuilder();
		// LinkMovementMethod is what delivers taps to the ClickableSpans.
		this.setMovementMethod(LinkMovementMethod.getInstance());

		List<String> parser = new ArrayList<String>();
		// The alternatives, tried in order, are: a [id…|name] or [club…|name] mention; an http(s)
		// URL; a www URL; or else the shortest run of text up to the next such token or the end.
		// Empty input yields no matches and an empty text.
		String groups = "(\\[(?:id|club)[0-9]+\\|[^]]+\\]|https?://[a-zA-Z0-9.=\\-/?%&_]+|www.[a-zA-Z0-9.=\\-/?%&_]+|.+?(?=\\[(?:id|club)[0-9]+\\|[^]]+\\]|https?://[a-zA-Z0-9.=\\-/?%&_]+|www.[a-zA-Z0-9.=\\-/?%&_]+|$))";
		Pattern p = Pattern.compile(groups);
		Matcher matcher = p.matcher(s);
		while (matcher.find()) {
			parser.add(matcher.group().replaceAll("\\*aA66\\*", "\n"));
			Log.d("MATCH", matcher.group());
		}
		String in;
		for (int i = 0; i < parser.size(); i++) {
			in = parser.get(i);
			// Segments of five characters or fewer skip classification and become plain text.
			if (in.length() > 5) {
				if (in.matches("\\[id[0-9]+\\|[^]]+\\]")) {
					// Shows only the name, e.g. "[id7|Ann]" displays "Ann", while the span keeps
					// the whole token as content.
					String appendance = in.substring(in.indexOf("|") + 1, in.indexOf("]"));
					spantext.append(appendance);
					final ClickableSpanWithParams click = new ClickableSpanWithParams();
					click.setType("user");
					click.setSpanClickListener(listener);
					click.setContent(in);
					spantext.setSpan(click, spantext.length() - appendance.length(), spantext.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (in.matches("\\[club[0-9]+\\|[^]]+\\]")) {
					String appendance = in.substring(in.indexOf("|") + 1, in.indexOf("]"));
					spantext.append(appendance);
					final ClickableSpanWithParams click = new ClickableSpanWithParams();
					click.setType("club");
					click.setSpanClickListener(listener);
					// Content is just the digits, e.g. "[club42|Name]" gives "42", which
					// SocialWindow negates into an owner id.
					click.setContent(in.substring(5, in.indexOf("|")));
					spantext.setSpan(click, spantext.length() - appendance.length(), spantext.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (in.startsWith("http")) {
					spantext.append(in);
					final ClickableSpanWithParams click = new ClickableSpanWithParams();
					click.setType("http");
					click.setSpanClickListener(listener);

					click.setContent(in);
					spantext.setSpan(click, spantext.length() - in.length(), spantext.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (in.startsWith("www")) {
					spantext.append(in);
					final ClickableSpanWithParams click = new ClickableSpanWithParams();
					click.setType("www");
					click.setSpanClickListener(listener);
					click.setContent(in);
					spantext.setSpan(click, spantext.length() - in.length(), spantext.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spantext.append(in);
					final ClickableSpanWithParams click = new ClickableSpanWithParams();
					// Plain text is also a clickable span, only without underline, so a tap
					// anywhere in the text reaches the listener.
					click.setType("TEXT");
					click.setSpanClickListener(listener);
					click.setUnderline(false);
					click.setContent(in);
					spantext.setSpan(click, spantext.length() - in.length(), spantext.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				}
			} else {
				spantext.append(in);
				final ClickableSpanWithParams click = new ClickableSpanWithParams();
				click.setType("TEXT");
				click.setSpanClickListener(listener);
				click.setUnderline(false);
				click.setContent(in);
				spantext.setSpan(click, spantext.length() - in.length(), spantext.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
		Log.d("SETTING TEXT", spantext.toString());
		setText(spantext);
	}
}
