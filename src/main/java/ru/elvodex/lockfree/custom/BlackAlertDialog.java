/*
 * A MyDialog fragment that shows one message, an optional icon, an OK button and a close button
 * over a transparent window. The static helpers create the dialog, set its text and show it
 * through the support fragment manager under the tag "missiles", and only then pass it the icon.
 * This order works because show() commits a fragment transaction that runs later, before
 * onCreateView reads the icon. OK dismisses the dialog and then calls onOkClick on the listener
 * held by MyDialog; close only dismisses.
 */
package ru.elvodex.lockfree.custom;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.AnalyticsAPI;

public class BlackAlertDialog extends MyDialog{
	

	private View v;
	/**
	 * Read only in onCreateView, so an icon set after the view is built is not shown.
	 */
	private Drawable bkg;
	
	
	private Button btn;
	private TextView tv;
	
	
	public static void alertError(String text, FragmentActivity activity){
		BlackAlertDialog newFragment = new BlackAlertDialog();
		// Only alertError maps null text to "" and catches failures, reporting them through
		// AnalyticsAPI with the activity's description or a note that it is null. The other two
		// helpers let exceptions propagate.
		if (text == null) text = "";
		try {
			newFragment.setLabelText(text);
			newFragment.show(activity.getSupportFragmentManager(), "missiles");
			newFragment.setDrawableBackground(activity.getResources().getDrawable(R.drawable.black_alert_error));
		} catch (Exception e) {
			if (activity != null) {
				AnalyticsAPI.sendFail("alert dialog error", activity.toString() + " " + text);
			} else {
				AnalyticsAPI.sendFail("alert dialog error", "activity is null " + text);
			}
		}
	}
	
	public static void alertSuccess(String text, FragmentActivity activity){
		BlackAlertDialog newFragment = new BlackAlertDialog();
		newFragment.setLabelText(text);
		newFragment.show(activity.getSupportFragmentManager(), "missiles");
		newFragment.setDrawableBackground(activity.getResources().getDrawable(R.drawable.black_alert_ok));
	}
	
	public static BlackAlertDialog alertInfo(String text, FragmentActivity activity){
		BlackAlertDialog newFragment = new BlackAlertDialog();
		newFragment.setLabelText(text);
		newFragment.show(activity.getSupportFragmentManager(), "missiles");
		newFragment.setDrawableBackground(activity.getResources().getDrawable(R.drawable.black_alert_info));
		// Returns the shown fragment so the caller can keep working with it.
		return newFragment;
	}
	
	private View.OnClickListener onClose = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			dismiss();	
		}		
	};
	
	private View.OnClickListener onOk = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			dismiss();
			if (onDialogClick != null) onDialogClick.onOkClick();			
		}		
	};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.black_alert_dialog, container);
		
		tv = (TextView)v.findViewById(R.id.black_alert_tv);
		// text and buttonText come from MyDialog and must be set before the view is created.
		tv.setText(text);
		btn = (Button)v.findViewById(R.id.black_alert_okbtn);
		btn.setOnClickListener(onOk);
		btn.setText(buttonText);
		// btn is reused, so after this line the field refers to the close button.
		btn = (Button)v.findViewById(R.id.close_alert_btn);
		btn.setOnClickListener(onClose);
		
		if (bkg != null){
			ImageView icon = (ImageView)v.findViewById(R.id.black_alert_dialog_icon);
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
    	// A transparent window background means only the inflated layout is drawn.
    	getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
    }
	
	
}
