/*
 * Feeds a list with social comments, one row each for avatar, author name, comment text and
 * creation time. getView recycles rows through a ViewHolder. It shows an avatar from the in-memory
 * map, or asks the Universal Image Loader to fetch it, and loadListener then stores the fetched
 * bitmap in that map. Comment text first has bracketed mentions reduced to names by extractLink.
 * setText then shortens text longer than MAX behind a tappable label, and the label switches
 * between the short and full forms by calling setText again.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.ui.SwipeApp;

public class Adapter extends BaseAdapter {

	private Context mContext;
	private List<SocialImages.Comment> mList;
	/**
	 * The collapsed form keeps this many characters, counted after mentions are removed.
	 */
	private final Integer MAX = 200;

	/**
	 * Avatar bitmaps keyed by image URI, filled by loadListener and read by getView, so a row
	 * shown again skips the loader. Nothing in this class removes entries.
	 */
	HashMap<String, Bitmap> avs = new HashMap<String, Bitmap>();

	public SimpleImageLoadingListener loadListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// The view here is the ImageView given to displayImage, which is why the cast holds.
			avs.put(imageUri, loadedImage);
			((ImageView) view).setImageBitmap(loadedImage);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	ImageLoader imageLoader;

	public Adapter(Context context, List<SocialImages.Comment> list) {
		mContext = context;
		mList = list;
		// The loader is shared by every Adapter, and init runs with the default configuration each
		// time an Adapter is built.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(SwipeApp.getAppContext()));
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// Ids follow list position, not the comment itself.
		return position;
	}

	/**
	 * Keeps a row's child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		public ImageView avatar;
		public TextView tvName;
		public TextView tvInfo;
		public TextView tvTime;
	}

	// Replaces "[id123|name]" / "[club123|name]" mentions with just the name
	public static String extractLink(String text) {
		// All matches are collected first; each replaceFirst then swaps the leftmost remaining
		// mention for its name, so replacements happen in match order. For example, "[id123|Ivan]
		// and [club45|Team]" becomes "Ivan and Team". Names match \w+, so they hold no $ or
		// backslash for replaceFirst to treat specially, and a replaced name can never match
		// again.
		String newText = text;
		String pattern = "\\[((id)|(club))[0-9]+\\|\\w+\\]";
		Pattern txt = Pattern.compile(pattern);
		Matcher m = txt.matcher(text);
		List<String> allMatches = new ArrayList<String>();
		while (m.find()) {
			allMatches.add(m.group());
		}
		for (Integer i = 0; i < allMatches.size(); i++) {
			newText = newText.replaceFirst(pattern, allMatches.get(i).substring(
					allMatches.get(i).indexOf("|") + 1,
					allMatches.get(i).indexOf("]")));
		}
		return newText;
	}

	/**
	 * check 0 shows the collapsed form and 1 the expanded form. For long text, any other value
	 * leaves tvInfo unchanged. Text of MAX characters or fewer is set plain, with no label,
	 * whatever check is.
	 */
	public void setText(String info, final View convertView,
			final TextView tvInfo, final int check) {
		String newInfo = extractLink(info);
		if (newInfo.length() > MAX) {
			if (check == 0) {
				// Example: 250 characters keep the first 200, then a newline and the expand label,
				// so the span starts at index 201 (MAX + 1), just past the newline.
				String shortinfo = newInfo.substring(0, MAX)
						+ "\nПоказать полностью";
				SpannableString text = new SpannableString(shortinfo);
				// Without LinkMovementMethod, the ClickableSpan would not receive taps.
				tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
				ClickableSpan myClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// newInfo already has its mentions removed, so running extractLink on it
						// again leaves it unchanged.
						setText(newInfo, convertView, tvInfo, 1);
					}
				};
				text.setSpan(myClickableSpan, MAX + 1, shortinfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvInfo.setText(text, TextView.BufferType.SPANNABLE);
			} else if (check == 1) {
				String longinfo = newInfo + "\nСвернуть";
				SpannableString text = new SpannableString(longinfo);
				tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
				ClickableSpan myClickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						setText(newInfo, convertView, tvInfo, 0);
					}
				};
				// The span starts just past the newline that follows the full text, so only the
				// collapse label is tappable.
				text.setSpan(myClickableSpan, newInfo.length() + 1,
						longinfo.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvInfo.setText(text, TextView.BufferType.SPANNABLE);
			}
		} else {
			tvInfo.setText(newInfo);
		}

	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		SocialImages.Comment entry = mList.get(pos);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.my_list_item, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.imgAvatar);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Clearing first keeps a recycled row from showing the previous row's avatar while the new
		// one loads.
		holder.avatar.setImageBitmap(null);

		if (!avs.containsKey(entry.profilePicture)) {
			imageLoader.displayImage(entry.profilePicture, holder.avatar,
					loadListener);
		} else {
			holder.avatar.setImageBitmap(avs.get(entry.profilePicture));
		}
		holder.tvName.setText(entry.name);

		// Every bind starts collapsed, so an expanded row returns to short form after scrolling
		// away.
		setText(entry.text, convertView, holder.tvInfo, 0);
		holder.tvTime.setText(SocialImages
				.parseTime((int) (entry.createdTime)));

		return convertView;
	}
}
