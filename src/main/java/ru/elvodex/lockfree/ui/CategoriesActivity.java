/*
 * Full-screen category picker. It builds one row per entry of Constants.CATEGORIES_500px, marks
 * the stored choices, and writes each toggle straight to preferences, while a leading row just
 * finishes the activity. A toggle also flags Images for an update and pulses the update button.
 * Pressing the button starts Images.UpdateImagesTask when online and no update is running. The
 * static Images fields (isUpdating, needToUpdate, updateTask, updateProgress) are shared state,
 * and onResume rebuilds the button from them so it reflects an update started elsewhere.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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

public class CategoriesActivity extends FragmentActivity
{
	/**
	 * Rows follow HashMap iteration order, so their order on screen is not guaranteed by the
	 * category map.
	 */
	private ArrayList<CategoryItem> catContent;
	
	Button saveCatsBtn;	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sub_categories);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    	// Keys are category ids and values are display names; the same key looks up the row icon
    	// in CATEGORIES_IMG.
    	HashMap<String, String> categories = Constants.CATEGORIES_500px;
    	HashMap<String, Integer> imgs = Constants.CATEGORIES_IMG;
    	Iterator<Map.Entry<String, String>> it = categories.entrySet().iterator();
    	
    	ArrayList<String> choosed = SharedPrefsAPI.getChoosedCategories();
    	catContent = new ArrayList<CategoryItem>();
    	   	
    	while (it.hasNext())
    	{
    		CategoryItem ci = new CategoryItem();
    		Map.Entry<String, String>  entry = it.next();
    		ci.name = entry.getValue();
    		// Linear scan of the saved choices; a key listed more than once still just sets
    		// selected.
    		for (int i = 0; i < choosed.size(); i++)
    		{
    			if (entry.getKey().equals(choosed.get(i)))
    				ci.selected = true;
    		}
    		// Every category key needs an entry here, because the Integer is unboxed into the int
    		// field.
    		ci.img = imgs.get(entry.getKey());
    		catContent.add(ci);
    	}

    	LinearLayout ll = (LinearLayout) findViewById(R.id.categoriesView);
    	    	
    	LayoutInflater inflater = (LayoutInflater) getBaseContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	   	
	    // Header row with a fixed caption; tapping it only closes the activity.
	    View subView = inflater.inflate(R.layout.sub_cat_elem, null);
	    ImageView view = (ImageView)subView.findViewById(R.id.categoryImage);
	    TextView subTV = (TextView)subView.findViewById(R.id.categoryTV);
	    subTV.setTypeface(Typeface.createFromAsset(this.getAssets(), "HelveticaNeueCyrLight.otf"));
	    subTV.setText("Все категории");
	    
	    subView.setOnClickListener(new View.OnClickListener()
	    {	
			@Override
			public void onClick(View v)
			{
	            finish();
			}
		});
	    ll.addView(subView); 	
	    	
    	for (int i = 0; i < catContent.size(); i++)
    	{
    	    View rowView = inflater.inflate(R.layout.cat_elem, null);

    	    CategoryItem ci = catContent.get(i);
    	    ImageView iv = (ImageView)rowView.findViewById(R.id.categoryImage);
    	    iv.setImageResource(ci.img);
    	    
    	    final TextView tv = (TextView)rowView.findViewById(R.id.categoryTV);
    	    tv.setTypeface(Typeface.createFromAsset(this.getAssets(), "HelveticaNeueCyrLight.otf"));
    	    tv.setText(ci.name);
    	    
    	    // The image resource id identifies the category of the row
    	    final CheckBox tb = (CheckBox)rowView.findViewById(R.id.categoryToggle);
    	    tb.setTag(ci.img);
    	    // The checkbox ignores taps, so the row click handler is the single place that flips
    	    // it and saves the choice.
    	    tb.setClickable(false);
    	    tb.setChecked(ci.selected);

    	    rowView.setTag(tb);
    	    rowView.setOnClickListener(new View.OnClickListener()
    	    {
    			@Override
    			public void onClick(View v)
    			{
    				CheckBox tb = (CheckBox) v.getTag();
    				// updateBtn runs before the toggle, so the first change resets the last-update
    				// time and starts the pulse.
    				updateBtn();
    				// The key is recovered by matching the image id stored in the checkbox tag, so
    				// image ids must be unique per category for one tap to flip the box exactly
    				// once.
    				for (String key : Constants.CATEGORIES_IMG.keySet())
    				{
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
    	
    	saveCatsBtn = (Button)findViewById(R.id.saveCatsBtn);
    	saveCatsBtn.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				if (ServerAPI.isOnline())
		    	{
					// Only one task at a time. needToUpdate and the pulse are cleared before
					// start, and the button is disabled and handed to the task.
					if (!Images.isUpdating)
					{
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
						BlackAlertDialog.alertInfo("Обновление уже идет", CategoriesActivity.this);
					}
		    	}
		    	else
		    	{
		    		BlackAlertDialog.alertError("Ошибка подключения", CategoriesActivity.this);
		    	}
			}
		});
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Looked up again on every resume, and reattached to a running task, so the task always
    	// holds the button of the screen now shown.
    	saveCatsBtn = (Button)findViewById(R.id.saveCatsBtn);
    	
    	if (Images.isUpdating)
    	{
    		saveCatsBtn.clearAnimation();
    		// With updateProgress 40, the caption ends in 40%.
    		saveCatsBtn.setText("Идет обновление..."+Images.updateProgress+"%");
			saveCatsBtn.setEnabled(false);
    		Images.updateTask.button = saveCatsBtn;
    	}
    	else
    	{
    		saveCatsBtn.setEnabled(true);
    		saveCatsBtn.setText("Обновить обои");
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
    }
    
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";
        @Override
        public boolean onDown(MotionEvent event) { 
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, 
                float velocityX, float velocityY) {
            return true;
        }
    }
    
    /**
     * Called on each category toggle. Only the first call while no update is pending resets the
     * last-update time to 0, sets needToUpdate and starts the pulse. Later calls do nothing until
     * starting an update clears the flag.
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
    
	@Override
	public void onStart()
	{
		super.onStart();
	
		// Pairs with onEndSession in onStop to bound one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(this);		
	}
}
