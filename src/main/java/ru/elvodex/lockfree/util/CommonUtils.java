/*
 * Static helpers built on the application context: screen size, a storage-based cache estimate,
 * keyguard control, navigation-bar checks and a link-tap handler for TextViews. disableKeyguard
 * and checkKeyguard share one lazily created keyguardLock.
 */
package ru.elvodex.lockfree.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.ui.SwipeApp;

public class CommonUtils {
    private static KeyguardManager.KeyguardLock keyguardLock;

    @SuppressLint("NewApi")
    public static void getWindowSize(Point temp) {
        WindowManager wm = (WindowManager) SwipeApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int dw = 0, dh = 0;
        // API 17 and up reports the real size including system bars; 13 to 16 uses getSize; older
        // versions use the deprecated width and height getters.
        if (Build.VERSION.SDK_INT >= 13) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(temp);
            } else {
                display.getSize(temp);
            }
            dw = Math.min(temp.x, temp.y);
            dh = Math.max(temp.x, temp.y);
        } else {
            dw = Math.min(display.getWidth(), display.getHeight());
            dh = Math.max(display.getWidth(), display.getHeight());
        }
        temp.x = dw;
        temp.y = dh;
    }

    @SuppressLint("NewApi")
    public static Point getWindowSize() {
        Point temp = new Point();
        WindowManager wm = (WindowManager) SwipeApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int dw = 0, dh = 0;
        if (Build.VERSION.SDK_INT >= 13) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(temp);
            } else {
                display.getSize(temp);
            }
            dw = Math.min(temp.x, temp.y);
            dh = Math.max(temp.x, temp.y);
        } else {
            dw = Math.min(display.getWidth(), display.getHeight());
            dh = Math.max(display.getWidth(), display.getHeight());
        }
        temp.x = dw;
        temp.y = dh;
        return temp;
    }

    @SuppressWarnings("deprecation")
    private static long getFreeSpace() {
        StatFs stat = new StatFs(SwipeApp.getAppContext().getFilesDir().getAbsolutePath());
        // Casts before multiplying so that block size times block count is computed in long and
        // does not overflow int.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    /**
     * Estimates how many cached files fit: free space divided by the largest "cached" file, plus
     * the count already stored. The result applies only if it is 60 or less; otherwise it stays
     * 50. With no cached files it returns 21.
     */
    public static int getAvailableCache() {
        File filesDir = SwipeApp.getAppContext().getFilesDir();
        long freeSpace = getFreeSpace();
        long maxFile = 0;
        int result = 50, cards = 0;
        if (filesDir.exists()) {
            File lst[] = filesDir.listFiles();
            for (int i = 0; i < lst.length; i++)
                if (lst[i].getName().contains("cached")) {
                    cards++;
                    maxFile = Math.max(maxFile, lst[i].length());
                }
        }

        if (maxFile > 0) {
            // Example: 100 MB free, 2 MB largest, 5 files gives 55. With 200 MB free the total is
            // 105, so 50 is kept.
            if (freeSpace / maxFile + cards <= 60)
                result = (int) (freeSpace / maxFile + cards);
        } else result = 21;
        return result;
    }

    public static float getDensity() {
        return SwipeApp.getAppContext().getResources().getDisplayMetrics().density;
    }

    private static boolean IsSupportedFile(String filePath) {
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole path
        // is used.
        String ext = filePath.substring((filePath.lastIndexOf(".") + 1),
                filePath.length());
        return Constants.FILE_EXTN.contains(ext.toLowerCase(Locale.getDefault()));
    }


    @SuppressWarnings("deprecation")
    public static void disableKeyguard() {
        KeyguardManager km = (KeyguardManager) SwipeApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardLock == null) {
            keyguardLock = km.newKeyguardLock("keyguard");
        }
        keyguardLock.disableKeyguard();
    }

    @SuppressWarnings("deprecation")
    public static boolean checkKeyguard() {
        KeyguardManager km = (KeyguardManager) SwipeApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardLock == null) {
            keyguardLock = km.newKeyguardLock("keyguard");
        }
        // Returns whether input is currently restricted by the keyguard; the lock created above is
        // not used for this.
        return km.inKeyguardRestrictedInputMode();
    }

    public static boolean checkNavBar() {
        // Despite their names, these flags are true when the key is absent. The method returns
        // true only when the device has neither a hardware Home nor a hardware Back key.
        boolean hasHome = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        boolean hasBack = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return hasHome && hasBack;
    }

    public static int getNavSize() {
        int result = 0;
        Resources resources = SwipeApp.getAppContext().getResources();

        // Reads the platform "navigation_bar_height" dimension. getIdentifier returns 0 when it is
        // missing, which leaves the result at 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean checkForUpOffset() {
        // True only when the status-bar preference is on and the API level is 15 or lower.
        if (LockPagerView.getHardInstance().getPrefs().statusOn && Build.VERSION.SDK_INT <= 15) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On a finger lift over a link it shows a toast naming the link kind instead of opening it;
     * other touches go to the default handling.
     */
    public static class CustomLinkMovementMethod extends LinkMovementMethod {

        private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();

        private static Context movementContext;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

            final int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts touch coordinates to text-layout coordinates by removing padding and
                // adding scroll, so the character offset matches the touched text.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                final Layout layout = widget.getLayout();
                final int line = layout.getLineForVertical(y);
                final int off = layout.getOffsetForHorizontal(line, x);
                final URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length == 0) {
                    return super.onTouchEvent(widget, buffer, event);
                }
                String url = link[0].getURL();
                // Checks run in order, so a URL containing both "https" and "mailto" shows the
                // link toast. A URL matching none still consumes the tap with no toast.
                if (url.contains("https")) {
                    L.d("Link", url);
                    Toast.makeText(movementContext, "Link was clicked", Toast.LENGTH_LONG).show();
                } else if (url.contains("tel")) {
                    L.d("Link", url);
                    Toast.makeText(movementContext, "Tel was clicked", Toast.LENGTH_LONG).show();
                } else if (url.contains("mailto")) {
                    L.d("Link", url);
                    Toast.makeText(movementContext, "Mail link was clicked", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            return super.onTouchEvent(widget, buffer, event);
        }

        /**
         * Stores the context in a static field shared by all callers, so toasts use whichever
         * context was passed last.
         */
        public static MovementMethod getInstance(Context context) {
            movementContext = context;
            return linkMovementMethod;
        }
    }
}
