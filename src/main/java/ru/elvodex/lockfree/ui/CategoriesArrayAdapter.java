/*
 * List adapter that inflates a fresh cat_elem row for each position, showing the item's image,
 * name and selection. Checking or unchecking the box saves the choice to preferences. The category
 * key is found as the one whose display name in Constants.CATEGORIES equals the row text.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class CategoriesArrayAdapter extends ArrayAdapter<CategoryItem>
{
	private final ArrayList<CategoryItem> values;
	
	public CategoriesArrayAdapter(Context context, ArrayList<CategoryItem> values)
	{
	    super(context, R.layout.cat_elem, values);
	    this.values = values;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{	    
	    LayoutInflater inflater = (LayoutInflater) getContext().
	      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // convertView is never reused: each call inflates a new row, so listeners never carry over
	    // from another position.
	    View rowView = inflater.inflate(R.layout.cat_elem, null);

	    CategoryItem ci = values.get(position);
	    ImageView iv = (ImageView)rowView.findViewById(R.id.categoryImage);
	    iv.setImageResource(ci.img);
	    
	    final TextView tv = (TextView)rowView.findViewById(R.id.categoryTV);
	    tv.setText(ci.name);
	    
	    final CheckBox tb = (CheckBox)rowView.findViewById(R.id.categoryToggle);
	    
	    // The listener is attached before setChecked, so if seeding changes the box's state it
	    // fires and writes the stored value back to preferences.
	    tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Find the category key by its displayed name
				for (String key : Constants.CATEGORIES.keySet())
				{
					if (Constants.CATEGORIES.get(key).equals(tv.getText()))
					{
	    				// Every key whose display name matches is updated, so two categories
	    				// sharing a name would both change.
	    				SharedPrefsAPI.setChoosedCategory(key, isChecked);
					}
				}
			}
		});
	    
	    tb.setChecked(ci.selected);
	    
	    return rowView;
	}
}
