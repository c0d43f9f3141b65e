/*
 * Shows the wallpaper categories as checkbox rows after a leading 500px entry, with a button that
 * starts an image update. onCreateView builds one row per entry of Constants.CATEGORIES and checks
 * those found in the saved chosen list. Tapping a row flips its checkbox, saves the choice and
 * arms a blinking update button. fakeResume, run on every resume, syncs the button with the shared
 * Images update state and copies the saved choices back onto the existing rows by index. Both walk
 * the same HashMap, so rows and indexes line up only while that map is unchanged.
 */
package ru.elvodex.lockfree.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.BlackAlertDialog;
import ru.elvodex.lockfree.custom.OnDialogClickListener;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class VKCategoriesFragment extends Fragment {
	/**
	 * Entries follow the iteration order of Constants.CATEGORIES; fakeResume rebuilds it with only
	 * selected filled in.
	 */
	private ArrayList<CategoryItem> catContent;
	View prefsView;
	Button saveCatsBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so prefsView and saveCatsBtn are already set.
		fakeResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prefsView = inflater.inflate(R.layout.categories, null);

		HashMap<String, String> categories = Constants.CATEGORIES;
		HashMap<String, Integer> imgs = Constants.CATEGORIES_IMG;
		// A HashMap has no defined order, but an unchanged map iterates the same way again, which
		// the index-based sync in fakeResume relies on.
		Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
		ArrayList<String> choosed = SharedPrefsAPI.getChoosedCategories();
		catContent = new ArrayList<CategoryItem>();
		int i;
		while (it.hasNext()) {
			CategoryItem ci = new CategoryItem();
			Map.Entry<String, String> entry = it.next();
			ci.name = entry.getValue();
			// A key saved more than once still just sets selected to true.
			for (i = 0; i < choosed.size(); i++) {
				if (entry.getKey().equals(choosed.get(i)))
					ci.selected = true;
			}
			// The icon resource id doubles as the row's identity: it goes on the checkbox tag and
			// is later matched back to a category key.
			ci.img = imgs.get(entry.getKey());
			catContent.add(ci);
		}

		LinearLayout ll = (LinearLayout) prefsView.findViewById(R.id.categoriesView);

		// This entry has no checkbox; tapping it opens CategoriesActivity.
		View subView = inflater.inflate(R.layout.sub_cat_elem, null);
		ImageView view = (ImageView) subView.findViewById(R.id.categoryImage);
		TextView subTV = (TextView) subView.findViewById(R.id.categoryTV);
		subTV.setText("500px.com");
		subView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the window height is above 1000 and SharedPrefsAPI reports the first 500px
				// open, a warning comes first; OK goes on to the activity and cancel does nothing.
				if (CommonUtils.getWindowSize().y > 1000 && SharedPrefsAPI.isFirstOpen500px()) {
					BlackAlertDialog
							.alertInfo(
									"Размер обоев в данной категории может не соответствовать разрешению вашего экрана.",
									getActivity()).setOnDialogClickListener(new OnDialogClickListener() {

								@Override
								public void onOkClick() {
									Intent intent = new Intent(getActivity(), CategoriesActivity.class);
									startActivity(intent);
								}

								@Override
								public void onCancelClick() {

								}
							});
				} else {
					Intent intent = new Intent(getActivity(), CategoriesActivity.class);
					startActivity(intent);
				}
			}
		});

		ll.addView(subView);
		for (i = 0; i < catContent.size(); i++) {
			View rowView = inflater.inflate(R.layout.cat_elem, null);
			CategoryItem ci = catContent.get(i);

			ImageView iv = (ImageView) rowView.findViewById(R.id.categoryImage);
			iv.setImageResource(ci.img);

			TextView tv = (TextView) rowView.findViewById(R.id.categoryTV);
			// The typeface is loaded from assets again for every row.
			tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueCyrLight.otf"));
			tv.setText(ci.name);

			CheckBox tb = (CheckBox) rowView.findViewById(R.id.categoryToggle);
			tb.setTag(ci.img);
			tb.setChecked(ci.selected);
			// With the checkbox not clickable, taps fall to the row, whose listener does the
			// toggling.
			tb.setClickable(false);

			// The row's tag holds its checkbox so the shared listener can reach it from the
			// clicked view.
			rowView.setTag(tb);
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CheckBox toggle = (CheckBox) v.getTag();
					// Called before toggling, so any tap, even one restoring the old state, marks
					// an update as needed.
					updateBtn();
					// Flips the box once per key whose icon id equals the tag; if two keys shared
					// an icon, the box would flip twice and end unchanged.
					for (String key : Constants.CATEGORIES_IMG.keySet()) {
						if (Constants.CATEGORIES_IMG.get(key).equals(toggle.getTag())) {
							toggle.setChecked(!toggle.isChecked());
							SharedPrefsAPI.setChoosedCategory(key, toggle.isChecked());
						}
					}
				}
			});
			ll.addView(rowView);
		}

		saveCatsBtn = (Button) prefsView.findViewById(R.id.saveCatsBtn);

		saveCatsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An update starts only when online and none is running; otherwise an info or
				// error dialog is shown.
				if (ServerAPI.isOnline()) {
					if (!Images.isUpdating) {
						FlurryAgent.logEvent("Manual update images");
						// Clearing the flag and the blink marks the pending change as handled.
						Images.needToUpdate = false;
						saveCatsBtn.clearAnimation();
						// Kept in the shared Images state so fakeResume can rebind a new button to
						// a task that is still running.
						Images.updateTask = new Images.UpdateImagesTask();
						Images.updateTask.button = saveCatsBtn;
						// Stays disabled here; fakeResume enables it again once Images.isUpdating
						// is false.
						saveCatsBtn.setEnabled(false);
						Images.updateTask.execute();
					} else {
						BlackAlertDialog.alertInfo("Обновление уже идет", getActivity());
					}
				} else {
					BlackAlertDialog.alertError("Ошибка подключения", getActivity());
				}
			}
		});

		return prefsView;
	}

	/**
	 * Only the first change after an update acts: it zeroes the saved last-update time, sets the
	 * flag and starts an endless 500 ms fade between full and half opacity. Later taps find the
	 * flag set and do nothing.
	 */
	private void updateBtn() {
		if (!Images.needToUpdate) {
			SharedPrefsAPI.setLastUpdate(0L);
			Images.needToUpdate = true;
			Animation anim = new AlphaAnimation(1.0f, 0.5f);
			anim.setDuration(500); // You can manage the time of the blink
									// with this parameter
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			saveCatsBtn.startAnimation(anim);
		}
	}

	/**
	 * Needs onCreateView to have run first, since it uses saveCatsBtn and prefsView.
	 */
	public void fakeResume() {
		if (Images.isUpdating) {
			// While updating, the button shows progress, stays disabled and is handed to the
			// running task, which may still hold an older button.
			saveCatsBtn.clearAnimation();
			saveCatsBtn.setText("Идет обновление..." + Images.updateProgress + "%");
			saveCatsBtn.setEnabled(false);
			Images.updateTask.button = saveCatsBtn;
		} else {
			saveCatsBtn.setEnabled(true);
			saveCatsBtn.setText("Обновить обои");
			if (Images.needToUpdate) {
				Images.needToUpdate = true;
				// Restores the blink updateBtn starts, so a pending change stays visible after
				// returning to the screen.
				Animation anim = new AlphaAnimation(1.0f, 0.5f);
				anim.setDuration(500); // You can manage the time of the blink
										// with this parameter
				anim.setRepeatCount(Animation.INFINITE);
				anim.setRepeatMode(Animation.REVERSE);
				saveCatsBtn.startAnimation(anim);
			} else
				saveCatsBtn.clearAnimation();
		}
		HashMap<String, String> categories = Constants.CATEGORIES;
		Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
		ArrayList<String> choosed = SharedPrefsAPI.getChoosedCategories();
		catContent = new ArrayList<CategoryItem>();
		int i;
		while (it.hasNext()) {
			// Only selected is filled in here; name and img keep their defaults, which is enough
			// for the checkbox sync below.
			CategoryItem ci = new CategoryItem();
			Map.Entry<String, String> entry = it.next();
			for (i = 0; i < choosed.size(); i++) {
				if (entry.getKey().equals(choosed.get(i)))
					ci.selected = true;
			}
			catContent.add(ci);
		}

		// child 0 is the 500px entry, category rows follow it
		LinearLayout ll = (LinearLayout) prefsView.findViewById(R.id.categoriesView);
		// Child i maps to catContent index i - 1; for example child 3 takes catContent.get(2), the
		// third category.
		for (i = 1; i < ll.getChildCount(); i++) {
			View rowView = ll.getChildAt(i);
			CategoryItem ci = catContent.get(i - 1);

			CheckBox tb = (CheckBox) rowView.findViewById(R.id.categoryToggle);
			tb.setChecked(ci.selected);
		}
	}
}
