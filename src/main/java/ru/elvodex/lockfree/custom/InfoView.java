/*
 * Shows the clock and date of the lock screen's first page in two stacked text views. Their style
 * comes from the saved ClockParams at construction, and again through refreshParams whenever
 * needToChangeParams is set. The owner must pair onResume and onPause: onResume registers a
 * minute-tick receiver on the application context and refreshes at once, and onPause unregisters
 * it. The ticking flag keeps the receiver registered at most once.
 */
package ru.elvodex.lockfree.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.util.LockDateFormatter;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * The time (HH:mm) and the date at the top of the first lock-screen page, in the size, font and
 * place of the saved clock parameters. Between onResume and onPause the minute tick keeps them
 * current.
 */
public class InfoView extends LinearLayout {

    /**
     * Indices into the size, font and place lists of ClockSettingsActivity.
     */
    public static class ClockParams {
        public int size;
        public int font;
        public int place;
    }

    /**
     * Raised when the saved parameters change. refreshParams then reads them again.
     */
    public static boolean needToChangeParams = false;

    /**
     * Indexed by ClockParams.size, 0 to 3; time and date grow together, so size 2 gives an 80sp
     * time over a 20sp date.
     */
    private static final int[] TIME_SIZES = {48, 64, 80, 96};
    private static final int[] DATE_SIZES = {14, 16, 20, 24};
    // Font 3 is the system font.
    private static final String[] FONTS = {"GothaProReg.otf", "font_roboto_thin.ttf",
            "HelveticaNeueLight.ttf"};
    /**
     * Indexed by ClockParams.place, 0 to 2; both lines share the same gravity.
     */
    private static final int[] PLACES = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};

    private TextView timeTV, dateTV;
    private TouchImageView currentImageView;
    /**
     * True while tickReceiver is registered.
     */
    private boolean ticking = false;

    private BroadcastReceiver tickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public InfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        int margin = (int) (20 * getResources().getDisplayMetrics().density);
        // The top padding clears the status bar plus a 20dp margin.
        setPadding(margin, Images.getStatusBarHeight() + margin, margin, 0);
        timeTV = new TextView(context);
        timeTV.setTextColor(Color.WHITE);
        addView(timeTV);
        dateTV = new TextView(context);
        dateTV.setTextColor(getResources().getColor(R.color.date_color));
        addView(dateTV);
        // Parameters are read only here and in refreshParams, so later changes take effect only
        // through refreshParams.
        applyParams(SharedPrefsAPI.getClockParams());
        refresh();
    }

    private void applyParams(ClockParams params) {
        setSize(params.size);
        setFont(params.font);
        setPlace(params.place);
    }

    public void setSize(int size) {
        timeTV.setTextSize(TIME_SIZES[size]);
        dateTV.setTextSize(DATE_SIZES[size]);
    }

    public void setFont(int font) {
        // Indices past the asset list, such as 3, fall back to the default typeface. An asset font
        // is loaded anew on every call.
        Typeface typeface = font < FONTS.length
                ? Typeface.createFromAsset(getContext().getAssets(), FONTS[font])
                : Typeface.DEFAULT;
        timeTV.setTypeface(typeface);
        dateTV.setTypeface(typeface);
    }

    public void setPlace(int place) {
        timeTV.setGravity(PLACES[place]);
        dateTV.setGravity(PLACES[place]);
    }

    /**
     * Shows the current time and date.
     */
    public void refresh() {
        // Always shown in 24-hour form, whatever the device setting.
        timeTV.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        dateTV.setText(LockDateFormatter.getDateString());
    }

    /**
     * Takes the saved parameters if they changed since they were last read.
     */
    public void refreshParams() {
        if (needToChangeParams) {
            // The flag is static and shared by every InfoView, and it is cleared before reading.
            // So only the first view to call refreshParams after a change applies it.
            needToChangeParams = false;
            applyParams(SharedPrefsAPI.getClockParams());
        }
    }

    public void onResume() {
        // Guards against a second registration, which would refresh twice a minute. It also avoids
        // unregistering a receiver that is not registered, which throws.
        if (!ticking) {
            getContext().getApplicationContext().registerReceiver(tickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
            ticking = true;
        }
        // The tick only comes at the next minute change, so the text is updated now.
        refresh();
    }

    public void onPause() {
        if (ticking) {
            getContext().getApplicationContext().unregisterReceiver(tickReceiver);
            ticking = false;
        }
    }

    /**
     * The wallpaper the clock is shown over.
     */
    public void setCurrentImageView(TouchImageView imageView) {
        currentImageView = imageView;
    }
}
