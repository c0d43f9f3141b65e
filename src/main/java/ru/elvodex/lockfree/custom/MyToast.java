/*
 * Shows a text in a view added to the centre of the lock screen and removes it two seconds later,
 * through a handler on the main looper. show always clears the previous message first. clear both
 * cancels the pending removal and detaches the view, so each new message gets its full two
 * seconds.
 */
package ru.elvodex.lockfree.custom;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.LockPagerView;

/**
 * Short messages inside the lock screen, which covers the system's toasts. One shows at a time,
 * for two seconds.
 */
public class MyToast {

    private static final long DURATION = 2000;
    private static TextView current;
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared runnable, so removeCallbacks cancels whatever removal is pending.
     */
    private static Runnable hide = new Runnable() {

        @Override
        public void run() {
            clear();
        }
    };

    public static void show(LockPagerView lockScreen, String text) {
        // For example, with message A shown at 0 s and message B at 1.5 s, A goes at once and B
        // stays until 3.5 s.
        clear();
        TextView toast = new TextView(lockScreen.getContext());
        toast.setText(text);
        toast.setTextColor(Color.WHITE);
        toast.setBackgroundResource(R.color.transblack);
        int padding = (int) (10 * lockScreen.getResources().getDisplayMetrics().density);
        toast.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        toast.setLayoutParams(lp);
        lockScreen.addView(toast);
        toast.startAnimation(AnimationUtils.loadAnimation(lockScreen.getContext(),
                R.anim.alpha_toast));
        current = toast;
        handler.postDelayed(hide, DURATION);
    }

    /**
     * Removes the message shown, if any.
     */
    public static void clear() {
        handler.removeCallbacks(hide);
        // The parent check skips a view that is already out of its layout.
        if (current != null && current.getParent() != null) {
            ((ViewGroup) current.getParent()).removeView(current);
        }
        current = null;
    }
}
