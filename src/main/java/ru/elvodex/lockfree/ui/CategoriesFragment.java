/*
 * Category picker shown as a fragment. onCreateView builds one row per entry of
 * Constants.CATEGORIES at the key's index in Constants.QUEUE, with icon, name and stored
 * selection, plus a marker for keys in SIMPLE_SET. Tapping a row flips its checkbox and saves the
 * choice; the first toggle flags Images for an update and pulses the update button. The button
 * starts Images.UpdateImagesTask when online and idle. onResume calls fakeResume, which resyncs
 * the button with the shared Images state and re-reads selections into the existing rows without
 * rebuilding them.
 */
package ru.elvodex.lockfree.ui;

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
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class CategoriesFragment extends Fragment
{
	private ArrayList<CategoryItem> catContent;
	
	/**
	 * Root view kept so fakeResume can find the list and button later; onCreateView must therefore
	 * run before fakeResume.
	 */
	View prefsView;
	Button saveCatsBtn;
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	fakeResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState)
    {
    	prefsView = inflater.inflate(R.layout.categories, null);   	
    	
    	// Unlike the activity, this uses CATEGORIES, and the row order comes from QUEUE rather
    	// than from map iteration.
    	HashMap<String, String> categories = Constants.CATEGORIES;
    	HashMap<String, Integer> imgs = Constants.CATEGORIES_IMG;
    	Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
    	
    	ArrayList<String> choosed = SharedPrefsAPI.getChoosedCategories();
    	catContent = new ArrayList<CategoryItem>();
    	// Placeholders so items can be put at their position in Constants.QUEUE
    	for (int i = 0; i < categories.size(); i++)
    	{
    		catContent.add(null);
    	}
    	   	
    	while (it.hasNext())
    	{
    		CategoryItem ci = new CategoryItem();
    		Map.Entry<String, String>  entry = it.next();
    		ci.name = entry.getValue();
    		
    		// Keys in SIMPLE_SET make the row's simpleTV marker visible.
    		if (Constants.SIMPLE_SET.contains(entry.getKey()))
    			ci.isSimple = true;
    		else
    			ci.isSimple = false;
    		
    		for (int i = 0; i < choosed.size(); i++)
    		{
    			if (entry.getKey().equals(choosed.get(i)))
    				ci.selected = true;
    		}
    		ci.img = imgs.get(entry.getKey());
    		// Each key must appear in QUEUE (indexOf gives -1 otherwise, and set throws), and
    		// every slot must be filled, or a null row remains. With QUEUE [a, b] and iteration b
    		// then a, b lands at index 1 and a at 0.
    		catContent.set(Constants.QUEUE.indexOf(entry.getKey()), ci);
    	}
    	
    	LinearLayout ll = (LinearLayout) prefsView.findViewById(R.id.categoriesView);
    	
    	for (int i = 0; i < catContent.size(); i++)
    	{
    	    View rowView = inflater.inflate(R.layout.cat_elem, null);
    	    
    	    	    CategoryItem ci = catContent.get(i);
    	    
    	    ImageView iv = (ImageView)rowView.findViewById(R.id.categoryImage);
    	    iv.setImageResource(ci.img);
    	    
    	    final TextView tv = (TextView)rowView.findViewById(R.id.categoryTV);
    	    tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueCyrLight.otf"));
    	    tv.setText(ci.name);
    	    
    	    // The image resource id identifies the category of the row
    	    final CheckBox tb = (CheckBox)rowView.findViewById(R.id.categoryToggle);
    	    tb.setTag(ci.img);
    	    tb.setChecked(ci.selected);
    	    final TextView tvs = (TextView)rowView.findViewById(R.id.simpleTV);
    	    if (ci.isSimple)
    	    {
    	    	tvs.setVisibility(View.VISIBLE);
    	    }
    	    else
    	    {
    	    	tvs.setVisibility(View.GONE);
    	    }
    	    // The checkbox ignores taps, so the row click handler alone flips it and saves.
    	    tb.setClickable(false);
    	    rowView.setTag(tb);
    	    rowView.setOnClickListener(new View.OnClickListener()
    	    {
    			@Override
    			public void onClick(View v)
    			{
    				CheckBox tb = (CheckBox) v.getTag();
    				// Runs before the toggle so the first change resets the last-update time and
    				// starts the pulse.
    				updateBtn();
    				for (String key : Constants.CATEGORIES_IMG.keySet())
    				{
						// Matches the image id kept in the checkbox tag, so image ids must be
						// unique per category for one tap to flip the box once.
						if (Constants.CATEGORIES_IMG.get(key).equals(tb.getTag()))
						{	
							tb.setChecked(!tb.isChecked());
		    				SharedPrefsAPI.setChoosedCategory(key, tb.isChecked());
    					}
    				}
    			}
    		});
    	    
    	   ll.addView(rowView); 
    	}
    	
    	saveCatsBtn = (Button)prefsView.findViewById(R.id.saveCatsBtn);
    	saveCatsBtn.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{	
				if (ServerAPI.isOnline())
		    	{
					if (!Images.isUpdating)
					{
						// Clearing needToUpdate and the pulse before starting keeps fakeResume
						// from animating the button while the task runs; the task is handed the
						// disabled button.
						FlurryAgent.logEvent("Manual update images");
						Images.needToUpdate = false;
			    		saveCatsBtn.clearAnimation();
						Images.updateTask = new Images.UpdateImagesTask();
						Images.updateTask.button = saveCatsBtn;	
						saveCatsBtn.setEnabled(false);
						Images.updateTask.execute();
					}
					else
					{
						// Messages are read through the application context, as elsewhere in this
						// fragment.
						BlackAlertDialog.alertInfo(SwipeApp.getAppContext().getResources().getString(R.string.already_updating), getActivity());
					}
		    	}
		    	else
		    	{
		    		BlackAlertDialog.alertInfo(SwipeApp.getAppContext().getResources().getString(R.string.check_connection), getActivity());
		    	}
			}
		});

    	return prefsView;
    }
    
    /**
     * Called on each category toggle. Only the first call while no update is pending resets the
     * last-update time to 0, sets needToUpdate and starts the pulse. Later calls do nothing until
     * an update clears the flag.
     */
    private void updateBtn()
    {
    	if (!Images.needToUpdate)
    	{
    		SharedPrefsAPI.setLastUpdate(0);
    		Images.needToUpdate = true;
    		Animation anim = new AlphaAnimation(1.0f, 0.5f);
    		anim.setDuration(500);
    		anim.setRepeatCount(Animation.INFINITE);
    		anim.setRepeatMode(Animation.REVERSE);
    		saveCatsBtn.startAnimation(anim);
    	}
    }
    
    /**
     * Refreshes without rebuilding. First it sets the update button from the Images state, then it
     * builds a fresh selection list in QUEUE order and applies it to the rows by child index. This
     * relies on the list's children being exactly the rows added in onCreateView, in the same
     * QUEUE order.
     */
    public void fakeResume() 
    {
    	if (Images.isUpdating)
    	{
    		saveCatsBtn.clearAnimation();
    		// With updateProgress 40, the caption ends in 40%.
    		saveCatsBtn.setText(SwipeApp.getAppContext().getResources().getString(R.string.updating)+Images.updateProgress+"%");
			saveCatsBtn.setEnabled(false);
    		// Reattaches the task to this fragment's button, which may have been recreated since
    		// the task started.
    		Images.updateTask.button = saveCatsBtn;
    	}
    	else
    	{
    		saveCatsBtn.setEnabled(true);
    		saveCatsBtn.setText(SwipeApp.getAppContext().getResources().getString(R.string.update_photos));
    		// A pending update makes the button pulse between full and half opacity, 500 ms each
    		// way, repeating without end.
    		if (Images.needToUpdate)
    		{
    			Images.needToUpdate = true;
    			Animation anim = new AlphaAnimation(1.0f, 0.5f);
    			anim.setDuration(500);
    			anim.setRepeatCount(Animation.INFINITE);
    			anim.setRepeatMode(Animation.REVERSE);
    			saveCatsBtn.startAnimation(anim);
    		}
    		else
    		{
    			saveCatsBtn.clearAnimation();
    		}
    	}  	
    	
    	HashMap<String, String> categories = Constants.CATEGORIES;
    	Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
    	
    	ArrayList<String> choosed = SharedPrefsAPI.getChoosedCategories();
    	// Only the selection and simple-set flags are recomputed; names and images stay as the
    	// rows already show them.
    	catContent = new ArrayList<CategoryItem>();
    	for (int i = 0; i < categories.size(); i++)
    	{
    		catContent.add(null);
    	}
    	   	
    	while (it.hasNext())
    	{
    		CategoryItem ci = new CategoryItem();
    		Map.Entry<String, String>  entry = it.next();
    		
    		if (Constants.SIMPLE_SET.contains(entry.getKey()))
    			ci.isSimple = true;
    		else
    			ci.isSimple = false;
    		
    		for (int i = 0; i < choosed.size(); i++)
    		{
    			if (entry.getKey().equals(choosed.get(i)))
    				ci.selected = true;
    		}
    		catContent.set(Constants.QUEUE.indexOf(entry.getKey()), ci);
    	}
    	
    	LinearLayout ll = (LinearLayout) prefsView.findViewById(R.id.categoriesView);
    	
    	// Refresh the rows already in the list with the current selection
    	for (int i = 0; i < ll.getChildCount(); i++)
    	{
    	    View rowView = ll.getChildAt(i);
    	    
    	    CategoryItem ci = catContent.get(i);
    	    
    	    final CheckBox tb = (CheckBox)rowView.findViewById(R.id.categoryToggle);
    	    tb.setChecked(ci.selected);
    	    final TextView tv = (TextView)rowView.findViewById(R.id.simpleTV);
    	    if (ci.isSimple)
    	    {
    	    	tv.setVisibility(View.VISIBLE);
    	    }
    	    else
    	    {
    	    	tv.setVisibility(View.GONE);
    	    }
    	}
    }
}
