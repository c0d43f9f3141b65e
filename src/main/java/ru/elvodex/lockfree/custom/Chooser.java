/*
 * Implements a left-arrow, label and right-arrow picker that steps through a string array and
 * wraps around at both ends. Each arrow tap updates the label and calls the listener with the new
 * index. setArray and setOnChangeListener must both be called before any tap, because the arrow
 * handlers read data and listener without checks.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.elvodex.lockfree.R;

public class Chooser extends LinearLayout {

    String[] data;

    private int position = 0;

    private TextView textView;

    private Button leftButton;
    private Button rightButton;

    public Chooser(Context context, AttributeSet attrs) {
        super(context, attrs);

        leftButton = new TransButton(getContext());
        leftButton.setBackgroundResource(R.drawable.chooser_left);

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping left from index 0 wraps to the last entry, e.g. 0 goes to 4 in a
                // five-item array.
                if (position != 0) {
                    position--;
                    textView.setText(data[position]);
                    listener.onChangePosition(position);
                } else {
                    position = data.length - 1;
                    textView.setText(data[position]);
                    listener.onChangePosition(position);
                }
            }
        });

        rightButton = new TransButton(getContext());
        rightButton.setBackgroundResource(R.drawable.chooser_right);

        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping right from the last index wraps to 0.
                if (position != data.length - 1) {
                    position++;
                    textView.setText(data[position]);
                    listener.onChangePosition(position);
                } else {
                    position = 0;
                    textView.setText(data[position]);
                    listener.onChangePosition(position);
                }
            }
        });

        textView = new TextView(getContext());
        textView.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "HelveticaNeueLight.ttf"));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        // The size is given in pixels as 16 times the density, so the text is 16dp tall.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * getResources().getDisplayMetrics().density);
        float density = getResources().getDisplayMetrics().density;
        textView.setWidth((int)(200 * density));


        setOrientation(HORIZONTAL);

        addView(leftButton);
        addView(textView);
        addView(rightButton);
    }

    public interface OnChangePositionListener {
        public void onChangePosition(int position);
    }

    public OnChangePositionListener listener;

    public void setOnChangeListener(OnChangePositionListener listener) {
        this.listener = listener;
    }

    /**
     * Starts at the middle entry: length 5 gives index 2 and length 4 gives index 2. An empty
     * array throws when the label is read.
     */
    public void setArray(String[] array) {
        this.data = array;

        position = array.length / 2;
        textView.setText(array[position]);
    }

    /**
     * Changes the label without calling the listener, and does not check that the index is in
     * range.
     */
    public void setPosition(int position) {
        this.position = position;
        textView.setText(data[position]);
    }

    public int getPosition() {
        return this.position;
    }

}
