/*
 * Subclass of DisableablePager that only adds a context-only constructor.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;

public class SocialPager extends DisableablePager {

	public SocialPager(Context context) {
		super(context);
	}
}
