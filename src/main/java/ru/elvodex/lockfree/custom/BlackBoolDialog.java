/*
 * A yes/no version of the black dialog: a message, an optional icon, and OK, cancel and close
 * buttons over a transparent window. Each button dismisses the dialog first. OK then calls
 * onOkClick, while cancel and close both call onCancelClick on MyDialog's listener, if one is set.
 * There are no factory methods here, so setDrawableBackground must run before onCreateView for the
 * icon to appear.
 */
package ru.elvodex.lockfree.custom;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elvodex.lockfree.R;

public class BlackBoolDialog extends MyDialog {

	private View v;
	private Drawable bkg;

	Button btn; 
	TextView tv; 
	
	private View.OnClickListener onClose = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Close reports the same as cancel.
			dismiss();
			if (onDialogClick != null) onDialogClick.onCancelClick();			
		}		
	};
	
	private View.OnClickListener onOk = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			dismiss();
			if (onDialogClick != null) onDialogClick.onOkClick();			
		}		
	};
	
	private View.OnClickListener onCancel = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			dismiss();
			if (onDialogClick != null) onDialogClick.onCancelClick();			
		}		
	};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.black_bool_dialog, container);
		
		tv = (TextView)v.findViewById(R.id.black_bool_tv);
		tv.setText(text);
		// btn is reassigned for each of the three buttons; only the listeners set on them matter.
		btn = (Button)v.findViewById(R.id.black_bool_okbtn);
		btn.setOnClickListener(onOk);
		
		btn = (Button)v.findViewById(R.id.black_bool_cancelbtn);
		btn.setOnClickListener(onCancel);
		
		btn = (Button)v.findViewById(R.id.close_bool_btn);
		btn.setOnClickListener(onClose);
		
		if (bkg != null){
			ImageView icon = (ImageView)v.findViewById(R.id.black_bool_dialog_icon);
			icon.setImageDrawable(bkg);
		}
		
		return v;
	}
	
	public void setDrawableBackground(Drawable bkg){
		this.bkg = bkg;
	}  

	@Override
    public void onResume() {
        super.onResume();
    	// As in the alert dialog, the transparent window leaves only the layout's own background
    	// visible.
    	getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
    }
	
	
}
