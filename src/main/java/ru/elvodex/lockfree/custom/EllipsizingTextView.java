package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that cuts text to maxLines with a coloured suffix, and turns VK mentions and links into
 * clickable spans.
 */
public class EllipsizingTextView extends TextView {
	public  interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	/**
	 * Static, so setEllipsizeText and setEllipsizeColor change every instance.
	 */
	private  static String ELLIPSIS = "...Show full text";
	private  static Integer ELLIPSISCOLOR = 0xFF6CA6CD;
	SpanClickListener spanClickListener;
	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
	private boolean isEllipsized;
	private boolean isStale;
	/**
	 * Set while resetText calls setText, so onTextChanged keeps fullText as the untruncated text.
	 */
	private boolean programmaticChange;
	private String fullText;
	/**
	 * -1 means no line limit. getMaxLines returns this field. These initialisers run after the
	 * TextView constructor, so they take the limit and spacing that its attributes set.
	 */
	private int maxLines = super.getMaxLines() == Integer.MAX_VALUE ? -1 : super.getMaxLines();
	private float lineSpacingMultiplier = getLineSpacingMultiplier();
	private float lineAdditionalVerticalPadding = getLineSpacingExtra();

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		ellipsizeListeners.add(listener);
	}

	public void removeEllipsizeListener(EllipsizeListener listener) {
		ellipsizeListeners.remove(listener);
	}

	public boolean isEllipsized() {
		return isEllipsized;
	}

	public void setEllipsizeText(String ell) {
		ELLIPSIS=ell;
	}
	
	public void setEllipsizeColor(Integer color) {
		ELLIPSISCOLOR=color;
	}
	
	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		isStale = true;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		lineAdditionalVerticalPadding = add;
		// Kept so working layouts measure with the same spacing that is drawn.
		lineSpacingMultiplier = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Truncation is deferred to drawing because measuring needs the laid-out width.
		if (isStale) {
			super.setEllipsize(null);
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		int maxLines = getMaxLines();
		String workingText = fullText;
		Spannable wordtoSpan=new SpannableString(workingText);
		boolean ellipsized = false;
		
		if (maxLines != -1) {
			Layout layout = createWorkingLayout(workingText);
			if (layout.getLineCount() > maxLines) {
				// Cuts at the end of the last allowed line, then drops trailing words until text
				// plus suffix fits. With no space left, the loop stops even if it still overflows.
				workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
					int lastSpace = workingText.lastIndexOf(' ');
					if (lastSpace == -1) {
						break;
					}
					workingText = workingText.substring(0, lastSpace);
				}               
                workingText = workingText + ELLIPSIS;
                wordtoSpan=new SpannableString(workingText);
                // Colours only the suffix, not the kept text.
                wordtoSpan.setSpan(new ForegroundColorSpan(ELLIPSISCOLOR),workingText.length()-ELLIPSIS.length(),workingText.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ellipsized = true;
			}
		}
		if (!workingText.equals(getText())) {
			programmaticChange = true;
			try {

                Log.d("ELLIPSIS",ELLIPSIS);
                Log.d("WORDTOSPAN",wordtoSpan.toString());
                // Truncated text is set with just the colour span. Full text is parsed for links
                // instead.
                if(wordtoSpan.toString().endsWith(ELLIPSIS)) setText(wordtoSpan);
                else setTextWithSpans(wordtoSpan.toString(), spanClickListener); //set word with spans

			} finally {
				programmaticChange = false;
			}
		}  else {
			programmaticChange = true;
			setTextWithSpans(wordtoSpan.toString(), spanClickListener); //set word with spans
			programmaticChange = false;
		}
		isStale = false;
		if (ellipsized != isEllipsized) {
			isEllipsized = ellipsized;
			for (EllipsizeListener listener : ellipsizeListeners) {
				listener.ellipsizeStateChanged(ellipsized);
			}
		}
	}

	private Layout createWorkingLayout(String workingText) {
		
		// The width excludes padding. It is zero or less before the view is laid out.
		return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
	}

	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
	}
	
	public void setTextWithSpans(String text,
			SpanClickListener listener) {
		
		// Hides the highlight LinkMovementMethod would draw behind a tapped span.
		this.setHighlightColor(Color.TRANSPARENT);
		spanClickListener = listener;
	
		// The regex dot does not match line breaks, so newlines are masked here and restored
		// below. Text already containing the marker also becomes a newline.
		text=text.replaceAll("\n","*aA66*");
		SpannableStringBuilder spantext=new SpannableStringBuilder();
		SpannableStringBuilder spannableString=new SpannableStringBuilder();
		this.setMovementMethod(LinkMovementMethod.getInstance());

		List<String> parser = new ArrayList<String>();
		// Alternatives: [idN|name] or [clubN|name] mentions, http(s) links, www links, or the
		// shortest run of other text up to the next of these or the end.
		String extraregex="(\\[(?:id|club)[0-9]+\\|[^]]+\\]|https?://[a-zA-Z0-9.=\\-/?%&_]+|www.[a-zA-Z0-9.=\\-/?%&_]+|.+?(?=\\[(?:id|club)[0-9]+\\|[^]]+\\]|https?://[a-zA-Z0-9.=\\-/?%&_]+|www.[a-zA-Z0-9.=\\-/?%&_]+|$))";
		Pattern p = Pattern.compile(extraregex);
		Matcher matcher =p.matcher(text);
		while(matcher.find())
		{
			parser.add(matcher.group().replaceAll("\\*aA66\\*","\n"));
			Log.d("MATCH", matcher.group());
		}



		for(int i=0; i<parser.size();i++) //for all split urls and text parts add spans
		{
			String in=parser.get(i);
			
			// Pieces of five characters or fewer are always treated as plain text.
			if (in.length()>5)
			{
				if (in.matches("\\[id[0-9]+\\|[^]]+\\]")) //vk profile
				{
					// Only the display name is shown, so "[id12|Ann]" shows "Ann".
					String appendance = in.substring(in.indexOf("|")+1, in.indexOf("]"));
					spantext.append(appendance); //add to string

					Log.d("SPANSTR LENGTH",spantext.length()+"");
					Log.d("IN LENGTH",in.length()+"");
					ClickableSpanWithParams click = new ClickableSpanWithParams(); //create clickable span
					click.setSpanClickListener(listener); //add a listener
					click.setType("user"); //type is user
					click.setContent(in); //content is the whole mention
					spantext.setSpan(click, spantext.length()-appendance.length(), spantext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					//add click span to span builder

				}
				else if (in.matches("\\[club[0-9]+\\|[^]]+\\]")) //vk group
				{
					String appendance = in.substring(in.indexOf("|")+1, in.indexOf("]"));
					spantext.append(appendance); //add to string
					ClickableSpanWithParams click = new ClickableSpanWithParams(); //create clickable span
					click.setSpanClickListener(listener); //add a listener
					click.setType("club"); //type is club
					// Takes the digits after "[club", so "[club42|X]" gives "42".
					click.setContent(in.substring(5,in.indexOf("|"))); //content is club

					spantext.setSpan(click, spantext.length()-appendance.length(), spantext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //add span from word start to length

				}
				else if (in.startsWith("http")) //link
				{
					spantext.append(in);
					ClickableSpanWithParams click = new ClickableSpanWithParams(); //create clickable span
					click.setSpanClickListener(listener); //add a listener
					click.setType("http"); //type is http
					click.setContent(in);
					//add  span from word start to length
					spantext.setSpan(click, spantext.length()-in.length(), spantext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				}
				else if (in.startsWith("www"))
				{
					spantext.append(in);
					ClickableSpanWithParams click = new ClickableSpanWithParams(); //create clickable span
					click.setSpanClickListener(listener); //add a listener
					click.setType("www"); //type is www
					click.setContent(in); //content is link
					spantext.setSpan(click, spantext.length()-in.length(), spantext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //add span from word start to length

				}

				else
				{

					spantext.append(in);
					ClickableSpanWithParams click = new ClickableSpanWithParams(); //create clickable span
					click.setSpanClickListener(listener); //add a listener
					// Plain text also gets a span, without underline, so taps anywhere reach the
					// listener.
					click.setType("TEXT");
					click.setUnderline(false);//type is plain text
					click.setContent(in); //content is text
				    spantext.setSpan(click, spantext.length()-in.length(), spantext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //add span from word start to length

				}
			}
			else //length <= 5
			{
				spantext.append(in);
				ClickableSpanWithParams click = new ClickableSpanWithParams(); //create clickable span
				click.setSpanClickListener(listener); //add a listener
				click.setType("TEXT");
				click.setUnderline(false); //type is plain text
				click.setContent(in); //content is text
			    spantext.setSpan(click, spantext.length()-in.length(), spantext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //add span from word start to length
			}
		}	

		Log.d("SETTING TEXT",spantext.toString());

		setText(spantext); //set word with spans
	}

}
