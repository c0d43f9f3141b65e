/*
 * Runs a full-screen lock screen that is added straight to the WindowManager as a system window
 * and removed again on unlock. A horizontal pager of image pages fills it, a side panel of quick
 * apps and an optional row of social buttons and a player sit on top, and an optional pattern or
 * PIN backdrop can cover it. Every unlock-type action (open app, open link, post, plain unlock)
 * first checks patternIsActive; if a lock is set, the action is stored with setActionAfterLock and
 * replayed by doActionAfterLock after the pattern or PIN succeeds. The single instance comes from
 * getInstance; attachToWindowManager sets up the window, lock mode and pager, onResume and onPause
 * bracket visible use, and forceUnlock or forceUnlockToURL end in removeFromWindowManager. A
 * phone-state listener takes the window down during calls and puts it back afterwards.
 */
package ru.elvodex.lockfree.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.custom.ButtonList;
import ru.elvodex.lockfree.custom.FastAppClickListener;
import ru.elvodex.lockfree.custom.FastApps;
import ru.elvodex.lockfree.custom.InfoView;
import ru.elvodex.lockfree.custom.MyToast;
import ru.elvodex.lockfree.custom.PlayerLayout;
import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.locks.LockListener;
import ru.elvodex.lockfree.locks.PatternLock;
import ru.elvodex.lockfree.locks.PinLock;
import ru.elvodex.lockfree.service.LockService;
import ru.elvodex.lockfree.util.Accel;
import ru.elvodex.lockfree.util.AnalyticsAPI;
import ru.elvodex.lockfree.util.BackDispatcher;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;
import ru.elvodex.lockfree.util.VKUtils;

/**
 * Overlay root; one instance is kept in the static instance field and reused across locks, so
 * state from one lock (adapters, flags, lock views) carries over unless attachToWindowManager or
 * removeFromWindowManager resets it.
 */
public class LockPagerView extends RelativeLayout {

    TouchImageView currentImageView;
    RelativeLayout bannerWrapper;
    /**
     * bannerSV is the pager on screen; newBannerSV only exists while animatePagers slides a
     * replacement in, and becomes bannerSV when that animation ends.
     */
    DisableablePager bannerSV, newBannerSV;
    public Accel accel;
    private AudioManager audio;
    public ButtonList buttonList;

    public InfoView infoView;
    /**
     * Assigned only in attachToWindowManager, so onResume, onWindowFocusChanged and
     * showPatternLock expect that call to have run at least once first.
     */
    private SharedPrefsAPI.SwipePrefs prefs;
    /**
     * Window flag bits for lockScreenLP, rebuilt from the same base value on every attach and
     * extended by the status-bar preference.
     */
    private int layoutParam;
    private FastApps widgets;
    private int widgetWidth;
    private int arrowWidth;
    private boolean widgetsOpened = false;

    /**
     * Created once in initSocial and handed to buttonList as its layout params, so later edits to
     * this object move the buttons on the next layout pass.
     */
    LayoutParams buttonListLP;
    private Animation closeAnimation;
    /**
     * Shorter and longer display sides rather than current width and height, so both stay portrait
     * values in any rotation; for a 1920x1080 landscape display, windowWidth is 1080 and
     * windowHeight is 1920.
     */
    public int windowWidth;
    /**
     * Index of the social image source the pager shows; reset to 0 on every attach and changed
     * only through changeSocial.
     */
    public int windowHeight, currentSocial = 0;
    /**
     * Display density used to turn dp into pixels, e.g. 20 dp at density 2.0 gives 40 px.
     */
    float density = 0;
    /**
     * Kept after attach so the call listener can add the view back with exactly the same window
     * type and flags.
     */
    private WindowManager.LayoutParams lockScreenLP;
    public PlayerLayout player;

    /**
     * Saves the bitmap of the page on screen as a JPEG under Pictures/SwipeWallpapers on external
     * storage, then asks the media scanner to index it so galleries show it.
     */
    public View.OnClickListener onDloadClick = new View.OnClickListener() {

        // A new connection is made on each successful save; its client scans the saved file once
        // connected and disconnects once the scan completes.
        MediaScannerConnection ms;
        MediaScannerConnectionClient mscc = new MediaScannerConnectionClient() {

            public void onMediaScannerConnected() {
                try {
                    ms.scanFile(file.getAbsolutePath(), null);
                } catch (Exception e) {
                    AnalyticsAPI.sendException(e);
                }
            }

            public void onScanCompleted(String arg0, Uri uri) {
                try {
                    ms.disconnect();
                } catch (Exception e) {
                    AnalyticsAPI.sendException(e);
                }
            }
        };
        // Set by onClick before the scanner connection starts and read in onMediaScannerConnected,
        // so it must name the file just written.
        private File file;

        @Override
        public void onClick(View arg0) {
            // With no current banner nothing is written and only the cant_save toast appears.
            if (bannerSV.getCurrentBanner() == null) {
                MyToast.show(LockPagerView.this, SwipeApp.getAppContext().getResources()
                        .getString(R.string.cant_save));
            } else {
                try {
                    FlurryAgent.logEvent("Download image");
                    String file_path = Environment.getExternalStorageDirectory()
                            + "/Pictures/SwipeWallpapers";
                    File dir = new File(file_path);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // Picks the first unused name: with swipe1.jpg and swipe2.jpg present the loop
                    // stops at i = 3 and writes swipe3.jpg.
                    String name = "swipe1.jpg";
                    file = new File(dir, name);
                    for (int i = 2; file.exists(); i++) {
                        name = "swipe" + i + ".jpg";
                        file = new File(dir, name);
                    }
                    file.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(file);
                    // Quality 100 is the top of the JPEG scale, so the saved image keeps as much
                    // detail as the format allows.
                    bannerSV.getCurrentBanner().banner.compress(Bitmap.CompressFormat.JPEG, 100,
                            fOut);
                    fOut.flush();
                    fOut.close();
                    // The scan is requested only after the stream is flushed and closed, so the
                    // scanner reads the complete file.
                    ms = new MediaScannerConnection(SwipeApp.getAppContext(), mscc);
                    ms.connect();
                    String text = SwipeApp.getAppContext().getResources()
                            .getString(R.string.saved_in_album);

                    MyToast.show(LockPagerView.this, text);
                } catch (FileNotFoundException e) {
                    String text = SwipeApp.getAppContext().getResources()
                            .getString(R.string.cant_save);

                    MyToast.show(LockPagerView.this, text);
                } catch (IOException e) {
                    String text = SwipeApp.getAppContext().getResources()
                            .getString(R.string.cant_save);
                    MyToast.show(LockPagerView.this, text);
                } catch (NullPointerException e) {
                    String text = SwipeApp.getAppContext().getResources()
                            .getString(R.string.cant_save);

                    MyToast.show(LockPagerView.this, text);

                }

            }

        }

    };
    /**
     * While a post is still running it only shows in_posting; otherwise it posts with the tapped
     * view's tag as text, or an empty string when the view has no tag, so the tag must be a String
     * when set.
     */
    public View.OnClickListener onShareClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (VKUtils.isSharing) {
                MyToast.show(LockPagerView.getHardInstance(), SwipeApp.getAppContext().getResources().getString(R.string.in_posting));
            } else {
                if (arg0.getTag() != null) {
                    justPost((String) arg0.getTag());
                } else {
                    justPost("");
                }

            }
        }
    };
    /**
     * True while a ringing or active call has taken this view out of the window; it makes the
     * ringing and off-hook cases act once and tells the idle case to restore.
     */
    public boolean talking = false;
    public boolean upSide = false;
    /**
     * Makes startDrag fade the social buttons only once per drag; stopDrag and onResume clear it.
     */
    public boolean widgetsFullClosed = false;
    /**
     * Listens for call state only while attached: a ringing or active call pauses the screen and
     * removes it from the window so the call UI is reachable, and the return to idle adds it back
     * with lockScreenLP and resumes.
     */
    private class StateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (attached) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // A ringing call that is then answered passes through both cases; talking
                        // is already true on the second, so pause and removal happen once.
                        if (!talking) {
                            if (resumed) {
                                onPause();
                            }
                            talking = true;
                            if (getParent() != null) {
                                wm.removeView(LockPagerView.this);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (!talking) {
                            if (resumed) {
                                onPause();
                            }
                            talking = true;
                            if (getParent() != null) {
                                wm.removeView(LockPagerView.this);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Restores only when this listener took the view down; the parent check
                        // stops the view being added twice if it is already shown.
                        if (talking) {
                            talking = false;
                            if (getParent() == null) {
                                wm.addView(LockPagerView.this, lockScreenLP);
                                if (!resumed) {
                                    onResume();
                                }
                            }

                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Registered in attachToWindowManager and unregistered in removeFromWindowManager, so calls
     * after an unlock never bring the overlay back.
     */
    StateListener phoneStateListener = new StateListener();

    // window manager this view is added to
    public WindowManager wm = null;

    // Are we attached to the window?
    private boolean attached = false;
    /**
     * Visible display frame, with right and bottom swapped in init when needed so bottom holds the
     * longer side; below API 14 only bottom is set, to windowHeight.
     */
    public Rect outRect = new Rect();
    /**
     * Horizontal position in pixels where the next pager goes inside bannerWrapper; each
     * animatePagers adds one windowWidth, and attach resets it to 0.
     */
    int bannerOffset = 0;
    /**
     * When true the next focus regain does not unlock even if the top activity changed; onPause
     * and each focus change without a lock clear it, so it covers a single round.
     */
    public boolean dontClose = false;
    /**
     * True while the quick-app panel is shown; closeTopWidgets does nothing when it is false.
     */
    public boolean topWidgetsOpened = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this view.
     */
    Handler handler = new Handler();
    boolean firstRun = true;

    // Collapses the status bar panel through reflection, once more after a short delay
    final Runnable collapseStatusBar = new Runnable() {

        // Gets the status bar service and calls its collapse method by reflection; the method is
        // collapsePanels on API 17 and later and collapse before that, so the name is picked by
        // SDK level.
        public void run() {
            Object service = LockPagerView.this.getContext().getSystemService("statusbar");
            Class<?> statusbarManager = null;
            try {
                statusbarManager = Class.forName("android.app.StatusBarManager");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            Method collapse = null;
            try {
                collapse = statusbarManager.getMethod(android.os.Build.VERSION.SDK_INT
                        >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            collapse.setAccessible(true);
            try {
                collapse.invoke(service);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // firstRun lets collapseStatusBar post itself only once. firstRun is set to true before
            // the first post and cleared here, so it runs at most twice for each loss of focus.
            if (firstRun) {
                handler.postDelayed(collapseStatusBar, 100);
                firstRun = false;
            }
        }
    };
    /**
     * True while a pattern or PIN is set and not yet passed; unlock paths check it and defer
     * through setActionAfterLock. doActionAfterLock clears it, setLockMode sets it on every
     * attach, and justPost sets it again for modes 1 and 2.
     */
    public boolean patternIsActive = false;
    /**
     * Set when focus is lost while resumed and no lock is active; with resumed it decides whether
     * regaining focus compares the top activity.
     */
    private boolean lostFocus = false;

    /**
     * Handles taps in the quick-app panel: with a lock active it records a link or app action and
     * shows the pattern (lock mode 1) or the PIN (any other mode); doActionAfterLock calls back
     * into this listener after success, and patternIsActive is then false, so that call takes the
     * open branch.
     */
    private FastAppClickListener onWidgetsClickListener = new FastAppClickListener() {

        @Override
        public void onClick(String appPackage, boolean isLink) {
            if (patternIsActive) {
                if (isLink) {
                    setActionAfterLock(GO_TO_URL_APP, appPackage);
                } else {
                    setActionAfterLock(OPEN_APP, appPackage);
                }
                if (SharedPrefsAPI.getLockMode() == 1) {
                    showPatternLock();
                } else {
                    showPinLock();
                }
            } else {
                if (!isLink) {
                    // A null or empty package, or one that no longer has a launch intent (it was
                    // uninstalled), opens nothing, but the panel still closes and the page still
                    // unlocks.
                    Intent launch = appPackage != null && !appPackage.equals("")
                            ? SwipeApp.getAppContext().getPackageManager().getLaunchIntentForPackage(appPackage)
                            : null;
                    if (launch != null) {
                        try {
                            SwipeApp.getAppContext()
                                    .startActivity(launch);
                        } catch (ActivityNotFoundException e) {
                            AnalyticsAPI.sendFail("open app", appPackage);
                        }
                    }
                } else {
                    // For a link entry a click is reported for the panel's ad app only when
                    // online, but the link opens either way; NEW_TASK is needed because the start
                    // comes from the application context, not an Activity.
                    if (ServerAPI.isOnline()) {

                        new ClickBannerTask().execute(widgets.adApp.id);
                    }
                    Uri address = Uri.parse(appPackage);
                    Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                    openlink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SwipeApp.getAppContext().startActivity(openlink);
                }
                // Closes the panel with its upward animation and then asks the current page to
                // unlock, after both app and link entries.
                closeTopWidgets(true);
                LockPagerView.this.bannerSV.getCurrentView().forceUnlock();
            }
        }
    };
    /**
     * Reused for the "Look banner" event; its one key is overwritten each time with whether the
     * banner was clicked.
     */
    HashMap<String, String> flurryMap = new HashMap<String, String>();
    PatternLock patternLock;
    PinLock pinLock;
    public boolean resumed = false;
    Map<String, Integer> swipeParams = new HashMap<String, Integer>();
    /**
     * init builds the pager, panel and info view once; per-lock setup happens later in
     * attachToWindowManager.
     */
    public LockPagerView(Context context) {
        super(context, null);
        init();

    }

    /**
     * Hides the social buttons, pins the panel to the right edge and vertical center with no
     * bottom margin, and slides it down from a quarter screen above while fading in over 300 ms;
     * with windowHeight 1920 it starts 480 px higher. onBeginShow runs before the animation and
     * onShowing when it ends.
     */
    public void openTopWidgets() {
        FlurryAgent.logEvent("Open side panel");
        topWidgetsOpened = true;
        if (buttonList != null) {
            buttonList.close();
        }
        AnimationSet animationSet = new AnimationSet(true);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        lp.rightMargin = (int) (20 * density);
        lp.bottomMargin = 0;
        widgets.setLayoutParams(lp);
        TranslateAnimation animation = new TranslateAnimation(0, 0, -windowHeight / 4, 0);
        animation.setDuration(300);
        animationSet.addAnimation(animation);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(300);
        animationSet.addAnimation(alpha);
        widgets.onBeginShow();
        animationSet.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                widgets.onShowing();


            }
        });
        widgets.startAnimation(animationSet);
        widgets.setVisibility(View.VISIBLE);

    }

    /**
     * Closes the chooser first, then slides the panel a quarter screen up when upSide is true or
     * down when false while fading out; it stays visible during the fade and becomes GONE only
     * when the animation ends.
     */
    public void closeTopWidgets(boolean upSide) {
        if (topWidgetsOpened) {
            widgets.closeChooseApps();
            topWidgetsOpened = false;
            AnimationSet animationSet = new AnimationSet(true);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_RIGHT);
            lp.rightMargin = (int) (20 * density);
            lp.addRule(CENTER_VERTICAL);
            lp.bottomMargin = 0;
            widgets.setLayoutParams(lp);
            TranslateAnimation animation;
            if (upSide) {

                animation = new TranslateAnimation(0, 0, 0, -windowHeight / 4);
            } else {
                animation = new TranslateAnimation(0, 0, 0, windowHeight / 4);
            }
            animation.setDuration(300);
            animationSet.addAnimation(animation);
            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setDuration(300);
            animationSet.addAnimation(alpha);
            animationSet.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    widgets.onClose();
                    widgets.setVisibility(View.GONE);

                }
            });
            widgets.startAnimation(animationSet);
            widgets.setVisibility(View.VISIBLE);

        }
    }

    /**
     * On key-down, back goes to BackDispatcher and also closes the app chooser, and the volume
     * keys change the music stream with the system volume UI; all three are consumed. Other keys,
     * and every key-up, take the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    BackDispatcher.dispatch();
                    widgets.closeChooseApps();
                    res = true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    audio = (AudioManager) SwipeApp.getAppContext().getSystemService(
                            Context.AUDIO_SERVICE);
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    res = true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audio = (AudioManager) SwipeApp.getAppContext().getSystemService(
                            Context.AUDIO_SERVICE);
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    res = true;
                    break;
                default:
                    res = super.dispatchKeyEvent(event);
                    break;
            }
        } else {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }

    // Add this view to the window manager
    @SuppressLint("NewApi")
    public void attachToWindowManager() {
        // Runs only when the view is not already in a window, so a repeated call neither adds it
        // twice nor registers the call listener twice.
        if (getParent() == null) {
            accel = Accel.getInstance();
            attached = true;
            prefs = SharedPrefsAPI.getPrefs();
            wm = (WindowManager) SwipeApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // Fixed base flag value that the branches below extend with fullscreen or
            // non-fullscreen flags.
            layoutParam = 222822400;
            TelephonyManager telephonyManager = ((TelephonyManager) SwipeApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // API 16 and later: with the status bar kept, only navigation is hidden through system
            // UI flags; without it, window fullscreen flags are added and system UI flags hide the
            // status bar as well.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (prefs.statusOn) {
                    setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    layoutParam |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    layoutParam |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } else {
                if (prefs.statusOn) {
                    layoutParam |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                } else {
                    layoutParam |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    layoutParam |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                }
            }
            int type;
            // System alert windows from API 14 on; below that, a phone window when the status bar
            // stays visible and a system alert window otherwise.
            if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                if (prefs.statusOn) {
                    type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
            }
            lockScreenLP = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, type,
                    layoutParam, PixelFormat.TRANSPARENT);
            lockScreenLP.flags = layoutParam;
            lockScreenLP.gravity = Gravity.TOP | Gravity.RIGHT;
            // The lock screen is always laid out in portrait, which matches the portrait
            // windowWidth and windowHeight from init.
            lockScreenLP.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (getParent() != null) {
                ((WindowManager) getParent()).removeView(this);
            }
            wm.addView(this, lockScreenLP);
            // Runs before the pager and listeners are set up, so patternIsActive already matches
            // the saved lock mode when the first touch arrives.
            setLockMode();
            // Undoes shifts left by earlier social switches, since animatePagers moves
            // bannerWrapper left by one screen width each time.
            currentSocial = 0;
            bannerOffset = 0;
            ((RelativeLayout.LayoutParams) bannerWrapper.getLayoutParams()).leftMargin = 0;
            ((RelativeLayout.LayoutParams) bannerSV.getLayoutParams()).leftMargin = 0;
            adapter.socialType = 0;
            // Page 0 is marked as attached when a favorite background is in use, and -1 otherwise,
            // the same value attachBackground uses to detach.
            if (SharedPrefsAPI.getUseFavorite()) {
                adapter.setAttached(0);
            } else {
                adapter.setAttached(-1);
            }
            // The adapter was detached in removeFromWindowManager, so it has to be set again on
            // each attach.
            bannerSV.setAdapter(adapter);
            // A tap on the overlay itself, outside any child that takes the touch, unlocks with no
            // banner and is logged as a plain unlock.
            setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {


                    LockPagerView.this.forceUnlock(null);
                }
            });
            infoView.onResume();
            infoView.refreshParams();
            widgets.refresh();
            // The player is created once and reused while the preference stays on; turning it off
            // drops the reference, so the next enable creates a fresh one.
            if (prefs.playerOn) {
                initPlayer();
                player.resetListeners();
            } else {

                player = null;
            }
            // With social sources chosen the buttons are created or refreshed and shown; otherwise
            // they are removed and the reference is cleared, which the null checks in the fade and
            // panel methods rely on.
            if (prefs.isChoosedSocial) {
                initSocial();
                if (prefs.isChoosedSocial) {
                    buttonList.setVisibility(VISIBLE);
                } else {
                    buttonList.setVisibility(GONE);
                }

            } else {
                if (buttonList != null) {
                    if (buttonList.getParent() != null) {
                        removeView(buttonList);
                    }
                }
                buttonList = null;
            }
        }
    }

    // Remove the view from the window manager
    @SuppressLint("NewApi")
    public void removeFromWindowManager() {
        // Undoes attach: clears back listeners, detaches the player, clears cached images, resets
        // system UI flags, stops call listening, leaves the window, finishes the helper activity,
        // shrinks and detaches the pager adapter, and marks the view detached.
        BackDispatcher.clear();
        if (player != null) {
            if (player.getParent() != null) {
                ((RelativeLayout) player.getParent()).removeView(LockPagerView.getHardInstance().player);
            }
        }
        Images.clearCache();
        if (buttonList != null) {
            buttonList.refreshSocials();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setSystemUiVisibility(0);
        }

        TelephonyManager telephonyManager = ((TelephonyManager) SwipeApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));

        // LISTEN_NONE removes the listener registered in attach, so the call handling stops after
        // unlock.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        MyToast.clear();
        if (getParent() != null) {
            wm.removeView(this);
        }
        BannerObject.isWaiting = false;
        // Counts removals from the window, one per finished lock.
        locksCount++;
        FakeActivity.postFinish();
        // The adapter is cut to 2 pages before detaching; onResume raises it to 500 again.
        adapter.setCount(2);
        adapter.notifyDataSetChanged();
        adapter.refresh();
        bannerSV.setAdapter(null);
        // Cleared after the window removal so the call listener ignores any state change from now
        // on.
        attached = false;
        // When the preference asks for it, the lock service is stopped and started again after
        // each unlock.
        if (SharedPrefsAPI.getNeedToRestartService()) {
            SwipeApp.getAppContext().stopService(
                    new Intent(SwipeApp.getAppContext(), LockService.class));
            SwipeApp.getAppContext().startService(
                    new Intent(SwipeApp.getAppContext(), LockService.class));
        }
    }

    /**
     * Created on demand by getInstance with the application context; getHardInstance returns it
     * without creating, so it may be null.
     */
    private static LockPagerView instance = null;

    @SuppressLint("NewApi")

    private void init() {
        // Reads density and display size once at construction; later rotation does not change
        // these fields.
        DisplayMetrics metrics = null;
        metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        WindowManager wm = (WindowManager) SwipeApp.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Min and max give portrait values regardless of rotation, e.g. 1920x1080 gives
        // windowWidth 1080 and windowHeight 1920.
        windowWidth = Math.min(wm.getDefaultDisplay().getWidth(), wm
                .getDefaultDisplay().getHeight());
        windowHeight = Math.max(wm.getDefaultDisplay().getWidth(), wm
                .getDefaultDisplay().getHeight());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            getWindowVisibleDisplayFrame(outRect);

            // A landscape frame with right 1920 and bottom 1080 is swapped to right 1080 and
            // bottom 1920, matching the portrait layout.
            if (outRect.bottom < outRect.right) {
                int temp = outRect.bottom;
                outRect.bottom = outRect.right;
                outRect.right = temp;
            }
        } else {
            outRect.bottom = windowHeight;
        }
        closeAnimation = new TranslateAnimation(0, 0, 0, windowHeight);
        closeAnimation.setDuration(300);

        initBanner();
        initWidgets();


        infoView = new InfoView(getContext());
    }

    /**
     * Builds the player once, full width and Constants.PLAYER_SIZE dp tall, aligned to the bottom;
     * later calls leave the existing one.
     */
    private void initPlayer() {
        if (player == null) {
            player = new PlayerLayout(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    (int) (Constants.PLAYER_SIZE * density));
            lp.addRule(ALIGN_PARENT_BOTTOM);

            player.setLayoutParams(lp);
        }
    }

    /**
     * On the first call builds the button row, hidden, with a top margin of 20 dp, plus the status
     * bar height unless checkForUpOffset is true; later calls refresh it and recompute the margin.
     */
    private void initSocial() {
        if (buttonList == null) {
            buttonList = new ButtonList(getContext());
            buttonListLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (CommonUtils.checkForUpOffset()) {
                buttonListLP.topMargin = (int) (density * 20);
            } else {
                buttonListLP.topMargin = (int) (Images.getStatusBarHeight() + density * 20);
            }
            buttonList.setLayoutParams(buttonListLP);
            buttonList.setVisibility(GONE);
            buttonList.refresh();
            addView(buttonList);
        } else {
            buttonList.refresh();
            if (CommonUtils.checkForUpOffset()) {
                ((LayoutParams) buttonList.getLayoutParams()).topMargin = (int) (density * 20);
            } else {
                ((LayoutParams) buttonList.getLayoutParams()).topMargin = (int) (Images.getStatusBarHeight() + density * 20);
            }
        }
        InfoView.ClockParams cp = SharedPrefsAPI.getClockParams();
        // Clock place 2 puts the buttons on the left, any other value on the right; addRule with 0
        // clears the opposite rule so switching sides does not keep both.
        if (cp.place != 2) {
            buttonListLP.addRule(ALIGN_PARENT_LEFT, 0);
            buttonListLP.addRule(ALIGN_PARENT_RIGHT);
            buttonListLP.rightMargin = (int) (density * 20);
            buttonListLP.leftMargin = 0;
        } else {
            buttonListLP.addRule(ALIGN_PARENT_LEFT);
            buttonListLP.addRule(ALIGN_PARENT_RIGHT, 0);
            buttonListLP.rightMargin = 0;
            buttonListLP.leftMargin = (int) (density * 20);

        }
    }

    /**
     * Clears needToFinish before starting FakeActivity in a new task; removeFromWindowManager
     * later calls postFinish to end it.
     */
    public void startFakeActivity() {
        FakeActivity.needToFinish = false;
        Intent fakeIntent = new Intent(getContext(), FakeActivity.class);
        fakeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(fakeIntent);
    }
    /**
     * Returns the pager on screen at the moment; it is replaced after each social switch, so
     * callers should not keep the result.
     */
    public DisableablePager getPager(){
        return bannerSV;
    }
    /**
     * adapter always belongs to bannerSV; newAdapter belongs to newBannerSV until animatePagers
     * swaps them.
     */
    private ContentAdapter adapter;
    ContentAdapter newAdapter;

    /**
     * The pager sits inside bannerWrapper so a newly added pager and the old one can slide
     * together by moving the wrapper's margin; the first adapter is social 0, owner 0, state
     * CHANGE.
     */
    private void initBanner() {
        bannerWrapper = new RelativeLayout(getContext());
        bannerSV = new DisableablePager(getContext());
        adapter = new ContentAdapter(bannerSV,0,0,SocialImages.CHANGE);
        bannerSV.setAdapter(adapter);
        LayoutParams wrapperLP = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        bannerWrapper.setLayoutParams(wrapperLP);
        RelativeLayout.LayoutParams bannerLP = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        bannerSV.setLayoutParams(bannerLP);
        addView(bannerWrapper);
        bannerWrapper.addView(bannerSV);
    }

    /**
     * Replaces the pager with one for the given social, owner and state: the old adapter shrinks
     * to 2 pages, the new one gets 500, and the old pager is paused before the slide starts.
     */
    public void initSocialPager(int social, int owner, int state) {
        adapter.setCount(2);
        adapter.notifyDataSetChanged();
        newBannerSV = new DisableablePager(getContext());
        newAdapter = new ContentAdapter(newBannerSV,social,owner,state);
        // For BACK and FRONT the swipe count of the source being left is reported and reset here;
        // changeSocial does this itself before calling with CHANGE.
        if (state!= SocialImages.CHANGE) {
            AnalyticsAPI.sendEvent("Swipe Event", "Swipe Images", Constants.getSocialAnal(), (long)
                    bannerSV.getSwipesCount());
            FlurryAgent.endTimedEvent(Constants.getSocialAnal());
            bannerSV.resetSwipesCount();
        }
        newBannerSV.setAdapter(newAdapter);
        newAdapter.setCount(500);
        newAdapter.notifyDataSetChanged();
        bannerSV.onPause();
        animatePagers();
        // BACK jumps to the adapter's currentPosition; FRONT registers a back listener that
        // returns to currentSocial with BACK, owner 0.
        if (state == SocialImages.BACK) {
            newBannerSV.setCurrentItem(newAdapter.currentPosition);
        } else if (state == SocialImages.FRONT) {
            BackDispatcher.addBackListener(this, new BackDispatcher.BackListener() {

                @Override
                public void onBack() {
                    initSocialPager(currentSocial,0,SocialImages.BACK);
                }
            });
        }

    }

    /**
     * Places the new pager one screen to the right of the last one, moves the wrapper left by one
     * screen so the new pager lands at the screen's left edge, then animates the wrapper from one
     * screen right back to 0. With windowWidth 1080, the first switch gives margin 1080 and
     * wrapper -1080, the second 2160 and -2160.
     */
    private void animatePagers() {
        RelativeLayout.LayoutParams bannerLP = new RelativeLayout.LayoutParams(
                windowWidth,
                LayoutParams.MATCH_PARENT);
        bannerLP.leftMargin = bannerOffset + windowWidth;
        bannerOffset += windowWidth;
        newBannerSV.setLayoutParams(bannerLP);
        // Child clipping is turned off so the incoming pager is drawn outside the bounds of
        // bannerWrapper during the slide.
        setClipChildren(false);
        bannerWrapper.setClipChildren(false);
        bannerWrapper.addView(newBannerSV);
        ((RelativeLayout.LayoutParams) bannerWrapper.getLayoutParams()).leftMargin -= windowWidth;
        TranslateAnimation animation = new TranslateAnimation(windowWidth, 0, 0, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {


            }

            @Override
            public void onAnimationRepeat(Animation arg0) {


            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // When the slide ends, the old pager loses its adapter and is removed, and the
                // fields now point to the new pager and adapter.
                bannerSV.setAdapter(null);
                bannerWrapper.removeView(bannerSV);
                bannerSV = newBannerSV;
                adapter = newAdapter;

            }
        });
        bannerWrapper.startAnimation(animation);

    }

    /**
     * The panel is 45 dp wide, 20 dp from the right edge, with a bottom margin of a quarter
     * screen; it stays GONE until openTopWidgets resets its params and shows it.
     */
    private void initWidgets() {
        arrowWidth = (int) (60 * density);
        widgetWidth = (int) (45 * density);

        LayoutParams widgetsLP = new LayoutParams(
                widgetWidth, LayoutParams.WRAP_CONTENT);
        widgetsLP.addRule(ALIGN_PARENT_RIGHT);
        widgetsLP.addRule(CENTER_VERTICAL);
        widgetsLP.bottomMargin = windowHeight / 4;
        widgetsLP.rightMargin = (int) (20 * density);

        widgets = new FastApps(getContext());
        widgets.setOrientation(LinearLayout.VERTICAL);
        widgets.setLayoutParams(widgetsLP);
        widgets.fastAppClickListener = onWidgetsClickListener;
        widgets.setMainLayout(this);

        widgets.setVisibility(View.GONE);
        addView(widgets);
    }

    /**
     * Any touch on a page closes the app chooser in the panel.
     */
    public void onBannerTouch() {

        widgets.closeChooseApps();
    }

    /**
     * While no lock is showing, a drag fades the social buttons out once; stopDrag clears the
     * guard and fades them back in.
     */
    public void startDrag() {
        if (!patternIsActive && !widgetsFullClosed) {
            closeWidgetsFull();
            widgetsOpened = false;
            widgetsFullClosed = true;
        }
    }

    public void stopDrag() {
        if (!patternIsActive) {
            widgetsFullClosed = false;
            openWidgetsFull();
        }
    }

    /**
     * Kept apart from the codes 0 to 4 below so doActionAfterLock can tell a pending post from the
     * other actions.
     */
    private final static int JUST_POST = 10;

    /**
     * With a lock active the link is stored and the lock shown; otherwise the link and firstTime
     * go into static fields of BrowserBackActivity before it starts, and this view stays in the
     * window.
     */
    public void unlockToOtherURL(String link) {
        if (patternIsActive) {
            setActionAfterLock(GO_TO_URL_OTHER, link);
            if (SharedPrefsAPI.getLockMode() == 1) {
                showPatternLock();
            } else {
                showPinLock();
            }
        } else {
            Intent openlink = new Intent(SwipeApp.getAppContext(), BrowserBackActivity.class);
            openlink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BrowserBackActivity.link = link;
            BrowserBackActivity.firstTime = true;
            SwipeApp.getAppContext().startActivity(openlink);
        }
    }

    /**
     * Defers to the lock when one is active; otherwise the current page performs its own unlock.
     */
    public void justUnlock() {
        if (patternIsActive) {
            setActionAfterLock(JUST_UNLOCK, null);
            if (SharedPrefsAPI.getLockMode() == 1) {
                showPatternLock();
            } else {
                showPinLock();
            }
        } else {
            bannerSV.getCurrentView().forceUnlock();

        }
    }

    /**
     * After the lock is passed, modes 1 and 2 set patternIsActive again so the next action asks
     * for the lock once more, then the post is tried; on a started post the overlay is hidden, and
     * onResume makes it visible again.
     */
    public void justPost(String text) {
        if (patternIsActive) {
            setActionAfterLock(JUST_POST, text);
            if (SharedPrefsAPI.getLockMode() == 1) {
                showPatternLock();
            } else {
                showPinLock();
            }

        } else {
            if (SharedPrefsAPI.getLockMode() == 1
                    || SharedPrefsAPI.getLockMode() == 2) {
                patternIsActive = true;
            }
            if (VKUtils.tryToPost(bannerSV.getCurrentBanner(), text)) {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Posted to the view's queue so it runs after the current event; it pauses, reports a click
     * when online, clears the banner flag when this was the last banner, opens the link, and
     * removes the overlay.
     */
    public void forceUnlockToURL(final BannerObject currentBanner) {

        post(new Runnable() {

            @Override
            public void run() {
                onPause();
                if (ServerAPI.isOnline()) {
                    AnalyticsAPI.sendEvent("Unlock Event",
                            "Unlock to internet",
                            currentBanner.name, null);
                    flurryMap.put("Is clicked", "true");
                    FlurryAgent.logEvent("Look banner", flurryMap);
                    new ClickBannerTask().execute(currentBanner.bannerID);
                    if (bannerSV.checkLastBanner()) {
                        SharedPrefsAPI.setHaveBanner(false);

                    }
                }
                Uri address = Uri.parse(currentBanner.link);
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                openlink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SwipeApp.getAppContext().startActivity(openlink);
                // The ad swipe count is stored before the increment, so it holds the count before
                // this unlock.
                SharedPrefsAPI.setAdSwipesCount(SharedPrefsAPI.getSwipesCount());
                SharedPrefsAPI.incSwipesCount();
                removeFromWindowManager();

            }
        });

    }

    /**
     * Posted like forceUnlockToURL; only a lookable banner while online reports a view and stores
     * the ad swipe count, while a null banner, a banner that is not lookable, or no network log a
     * plain unlock. Every path increments the swipe count and removes the overlay.
     */
    @SuppressLint("NewApi")
    public void forceUnlock(final BannerObject currentBanner) {


        post(new Runnable() {

            @Override
            public void run() {
                onPause();

                if (currentBanner != null) {
                    if (currentBanner.isLookable) {
                        if (ServerAPI.isOnline()) {
                            AnalyticsAPI.sendEvent("Unlock Event",
                                    "Unlock with banner",
                                    currentBanner.name, null);
                            flurryMap.put("Is clicked", "false");
                            FlurryAgent.logEvent("Look banner", flurryMap);
                            new LookBannerTask().execute(currentBanner);
                            SharedPrefsAPI.setAdSwipesCount(SharedPrefsAPI.getSwipesCount());
                            if (bannerSV.checkLastBanner()) {
                                SharedPrefsAPI.setHaveBanner(false);

                            }
                        } else {
                            AnalyticsAPI.sendEvent("Unlock Event",
                                    "Just unlock",
                                    null, null);
                        }
                    } else {
                        AnalyticsAPI.sendEvent("Unlock Event",
                                "Just unlock",
                                null, null);
                    }
                } else {
                    AnalyticsAPI.sendEvent("Unlock Event",
                            "Just unlock",
                            null, null);
                }
                SharedPrefsAPI.incSwipesCount();
                removeFromWindowManager();

            }
        });
    }

    /**
     * Reports a click for the banner ID on a background thread; LookBannerTask sends the same call
     * with false for a view instead of a click.
     */
    private class ClickBannerTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return ServerAPI.clickBanner(params[0], true);
        }

        protected void onPostExecute(String resp) {
            if (resp.equals("true")) {

            } else {

            }
        }

    }

    private class LookBannerTask extends AsyncTask<BannerObject, Void, String> {

        @Override
        protected String doInBackground(BannerObject... params) {
            return ServerAPI.clickBanner(params[0].bannerID, false);
        }

        protected void onPostExecute(String resp) {
            if (resp.equals("true")) {

            } else {

            }
        }

    }

    /**
     * Defers to the lock when one is active; otherwise the current page unlocks towards its own
     * link.
     */
    public void unlockToURL() {
        if (patternIsActive) {
            setActionAfterLock(GO_TO_URL, null);
            if (SharedPrefsAPI.getLockMode() == 1) {
                showPatternLock();
            } else {
                showPinLock();
            }
        } else {
            bannerSV.getCurrentView().forceUnlockToURL();
        }
    }

    /**
     * Makes the overlay visible again, clears focus and panel flags, resumes the pager at 500
     * pages, and starts the accelerometer only when both waveOn and useAccel are set; resumed is
     * set last, so the call listener treats the screen as running only after all of this.
     */
    public void onResume() {
        FlurryAgent.logEvent("Open Lockscreen");
        FlurryAgent.onStartSession(getContext(), "YOUR_FLURRY_API_KEY");
        getHardInstance().setVisibility(VISIBLE);
        lostFocus = false;
        widgetsFullClosed = false;
        topWidgetsOpened = false;
        infoView.onResume();

        bannerSV.onResume();
        adapter.setCount(500);
        adapter.notifyDataSetChanged();
        infoView.refresh();
        if (prefs.waveOn) {
            if (prefs.useAccel) {
                accel.start();
            }
        }
        if (Images.isUpdating) {
            MyToast.show(this, SwipeApp.getAppContext().getResources().getString(R.string.updating_photos));
        }
        resumed = true;
    }

    /**
     * Closes the panel upward, stops the accelerometer, reports the swipe count only when above 0,
     * removes the pager's touch listener, and marks the current page's image as main before
     * pausing the info view.
     */
    public void onPause() {
        FlurryAgent.onEndSession(getContext());

        dontClose = false;
        closeTopWidgets(true);
        accel.stop();
        accel.refresh();
        resumed = false;
        if (bannerSV.getSwipesCount() > 0) {
            AnalyticsAPI.sendEvent("Swipe Event", "Swipe Images", Constants.getSocialAnal(), (long)
                    bannerSV.getSwipesCount());
            FlurryAgent.endTimedEvent(Constants.getSocialAnal());
            bannerSV.resetSwipesCount();
        }
        bannerSV.setOnTouchListener(null);
        bannerSV.onPause();
        if (bannerSV.getCurrentView() != null) {
            bannerSV.getCurrentView().imageView.isMain = true;
            bannerSV.getCurrentView().setInfoView();
        }
        infoView.onPause();
        widgets.closeChooseApps();
        if (widgetsOpened) {
            widgetsOpened = false;
        }
    }

    /**
     * Fades the social buttons to transparent over 300 ms; openWidgetsFull fades them back, and
     * both do nothing when no buttons exist.
     */
    private void closeWidgetsFull() {

        if (buttonList != null) {
            buttonList.animate().alpha(0).setDuration(300);
        }

    }

    private void openWidgetsFull() {
        L.d("myLogs", "openWidgetsFull");
        if (buttonList != null) {
            buttonList.animate().alpha(1).setDuration(300);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        L.d("myLogs", "windowFocusChange " + hasFocus);
        // Focus gain re-applies system UI flags each time; from API 19, sticky immersive mode
        // hides the navigation bar again, and with the status bar kept, navigation is hidden only
        // when checkNavBar reports one.
        if (hasFocus) {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (prefs.statusOn) {
                    if (CommonUtils.checkNavBar() && currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    } else {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                } else {
                    if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {
                        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_FULLSCREEN);

                    }
                }
            }
        }
        // With a pattern or PIN set, losing focus collapses the status bar right away.
        // collapseStatusBar then repeats the collapse twice more, at about 100 ms and 200 ms. Any
        // reflection failure here is swallowed.
        if (patternIsActive) {
            if (!hasFocus) {

                try {
                    Object service = getContext().getSystemService("statusbar");
                    Class<?> statusbarManager = Class
                            .forName("android.app.StatusBarManager");
                    Method collapse = statusbarManager.getMethod(android.os.Build.VERSION.SDK_INT
                            >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse");
                    collapse.setAccessible(true);
                    collapse.invoke(service);
                    firstRun = true;
                    handler.postDelayed(collapseStatusBar, 100);
                } catch (Exception e) {

                }

            }
        } else {
            // Without a lock, losing focus while resumed records the top activity's class name;
            // regaining focus unlocks the current page only when the top activity is now a
            // different class, and an empty task list stores an empty name.
            if (!hasFocus) {
                if (resumed) {
                    lostFocus = true;
                    ActivityManager am = (ActivityManager) SwipeApp.getAppContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                    if (taskInfo.size() > 0) {
                        SharedPrefsAPI.setTopTask(taskInfo.get(0).topActivity.getClassName());
                    } else {
                        SharedPrefsAPI.setTopTask("");
                    }
                }
            }
            if (hasFocus && resumed && lostFocus) {
                if (!dontClose) {
                    ActivityManager am = (ActivityManager) SwipeApp.getAppContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                    String lastTopTask = SharedPrefsAPI.getTopTask();
                    if (taskInfo.size() > 0) {
                       String  newTask = taskInfo.get(0).topActivity.getClassName();
                           try {
                               if (!newTask.equals(lastTopTask)) {
                                   LockPagerView.this.bannerSV.getCurrentView().forceUnlock();
                               }
                           } catch (NullPointerException e) {
                               AnalyticsAPI.sendFail("using status bar", "null pointer");
                           }
                        // lostFocus is cleared only when task info was available, so an empty list
                        // leaves the check armed for the next focus gain.
                        lostFocus = false;
                    }

                }
            }
            dontClose = false;
        }

    }

    /**
     * Mode 0 means no lock and tears the lock views down; mode 1 builds the pattern lock and any
     * other mode the PIN lock, after removing a backdrop left in the view from an earlier lock.
     */
    private void setLockMode() {

        int lockMode = SharedPrefsAPI.getLockMode();
        if (lockMode == 0) {
            patternIsActive = false;
            destroyPatternLock();
        } else {
            if (patternBack != null) {
                if (patternBack.getParent() != null) {
                    patternBack.setVisibility(INVISIBLE);
                    patternBack.setOnTouchListener(null);
                    removeView(patternBack);
                }
            }
            patternIsActive = true;
            if (lockMode == 1) {
                initPatternLock();
            } else {
                initPinLock();
            }
        }

    }

    RelativeLayout patternBack;

    /**
     * Builds a new backdrop only if none exists or the existing one holds a PIN; pinLock is
     * cleared so only one of the two lock views is kept. The backdrop starts invisible and is
     * shown by showPatternLock.
     */
    private void initPatternLock() {
        if (patternBack == null || patternLock == null) {
            pinLock = null;
            patternBack = new RelativeLayout(SwipeApp.getAppContext());
            LayoutParams lp = new LayoutParams(windowWidth, LayoutParams.MATCH_PARENT);
            patternBack.setBackgroundResource(R.color.transblack);
            patternBack.setLayoutParams(lp);
            patternLock = new PatternLock(SwipeApp.getAppContext());
            LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    (int) (density * 300),
                    (int) (density * 300));
            // addRule after setLayoutParams still works because lp1 is the same object the lock
            // view holds.
            patternLock.setLayoutParams(lp1);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            patternBack.addView(patternLock);

            patternBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of initPatternLock for the PIN; the listener set here runs the action on success, and
     * showPinLock replaces it with pinListener.
     */
    private void initPinLock() {
        if (patternBack == null || pinLock == null) {
            patternLock = null;
            patternBack = new RelativeLayout(SwipeApp.getAppContext());
            pinLock = new PinLock(SwipeApp.getAppContext());

            LayoutParams lp = new LayoutParams(windowWidth, LayoutParams.MATCH_PARENT);
            patternBack.setBackgroundResource(R.color.transblack);

            patternBack.setLayoutParams(lp);

            LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    (int) (260 * density), (int) (320 * density));
            pinLock.setLayoutParams(lp1);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            patternBack.addView(pinLock);
            pinLock.setListener(new LockListener() {

                @Override
                public void onLock(boolean success, long timeSpent,int width, int height) {
                    if (success) {
                        patternBack.removeView(pinLock);
                        doActionAfterLock();
                    }

                }
            }, SharedPrefsAPI.getPin());
        }
    }

    private void destroyPatternLock() {
        if (patternBack != null) {
            patternBack.removeAllViews();
            patternBack = null;
            patternLock = null;
            pinLock = null;
        }

    }

    /**
     * Removes the pager's touch listener, re-adds the backdrop on top (after removing it so it is
     * never added twice), and fades it in over 300 ms; a finger lifted on the backdrop hides it
     * without running the stored action, and the listener consumes every touch it gets.
     */
    private void showPinLock() {
        bannerSV.setOnTouchListener(null);
        if (patternBack.getParent() != null) {
            removeView(patternBack);
        }
        addView(patternBack);
        patternBack.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        patternBack.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hidePatternLock();
                }
                return true;
            }
        });
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        pinLock.setListener(pinListener, SharedPrefsAPI.getPin());
        patternBack.startAnimation(anim);
    }

    private void showPatternLock() {
        bannerSV.setOnTouchListener(null);
        if (patternBack.getParent() != null) {
            removeView(patternBack);
        }
        addView(patternBack);
        patternBack.setVisibility(View.VISIBLE);
        // After three wrong patterns the pattern view stays hidden and only the PIN fallback added
        // by lockListener is used.
        if (mismatchCount < 3) {
            patternLock.setVisibility(View.VISIBLE);
        }
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        patternBack.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hidePatternLock();
                }
                return true;
            }
        });
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        // The pattern view gets the current mismatchCount so its own count continues across
        // showings.
        patternLock.setListener(lockListener, SharedPrefsAPI.getPattern());

        patternLock.setShowLines(prefs.showLines);
        patternLock.mismatchCount = mismatchCount;
        patternBack.startAnimation(anim);
    }

    /**
     * When the fade-out ends, the backdrop is hidden and removed from the view.
     */
    AnimationListener backMoveListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {


        }

        @Override
        public void onAnimationRepeat(Animation animation) {


        }

        @Override
        public void onAnimationEnd(Animation animation) {
            patternBack.setVisibility(View.INVISIBLE);
            removeView(patternBack);
        }
    };

    /**
     * Cancelling while a post waits clears the sharing flag so the share button works again; the
     * stored action stays and patternIsActive stays true.
     */
    private void hidePatternLock() {
        if (action == JUST_POST) {
            VKUtils.isSharing = false;
        }
        patternBack.setOnTouchListener(null);
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        patternBack.setVisibility(VISIBLE);
        anim.setDuration(300);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setAnimationListener(backMoveListener);
        patternBack.startAnimation(anim);
    }

    /**
     * Codes stored by setActionAfterLock; doActionAfterLock maps each one back to the method that
     * stored it.
     */
    final int OPEN_APP = 0;
    final int GO_TO_URL = 1;

    final int JUST_UNLOCK = 2;
    final int GO_TO_URL_APP = 3;
    final int GO_TO_URL_OTHER = 4;
    /**
     * -1 means no stored action, which the default branch ignores; data holds a package name, a
     * URL or post text depending on the action.
     */
    int action = -1;
    String data;

    private void setActionAfterLock(int action, String data) {
        this.action = action;
        this.data = data;
    }

    /**
     * Used by showPinLock: a correct PIN runs the stored action, and a wrong one does nothing
     * here.
     */
    private LockListener pinListener = new LockListener() {

        @Override
        public void onLock(boolean success, long timeSpent,int width, int height) {
            if (success) {
                doActionAfterLock();
            }
        }
    };

    /**
     * Removes the backdrop and clears patternIsActive before replaying, so the method called in
     * the switch takes its unlocked branch instead of showing the lock again; action and data are
     * not reset.
     */
    private void doActionAfterLock() {
        patternBack.setVisibility(View.INVISIBLE);
        patternBack.setOnTouchListener(null);
        removeView(patternBack);
        patternIsActive = false;
        switch (action) {
            case OPEN_APP:
                onWidgetsClickListener.onClick(data, false);
                break;
            case GO_TO_URL:
                unlockToURL();
                break;
            case JUST_POST:
                justPost(data);
                break;
            case JUST_UNLOCK:
                justUnlock();
                break;
            case GO_TO_URL_APP:
                onWidgetsClickListener.onClick(data, true);
                break;
            case GO_TO_URL_OTHER:
                unlockToOtherURL(data);
                break;
            default:
                break;
        }
    }

    /**
     * Failed pattern attempts across showings; it returns to 0 on success with either the pattern
     * or the fallback PIN.
     */
    int mismatchCount = 0;
    private LockListener lockListener = new LockListener() {

        @Override
        public void onLock(boolean success, long timeSpent,int width, int height) {
            if (success) {
                mismatchCount = 0;
                doActionAfterLock();
            } else {

                mismatchCount++;
                // On exactly the third failure the pattern is hidden and a PIN pad is added to the
                // same backdrop; further failures keep counting but add nothing.
                if (mismatchCount == 3) {
                    pinLock = new PinLock(SwipeApp.getAppContext());
                    LayoutParams lp1 = new RelativeLayout.LayoutParams(
                            (int) (260 * density), (int) (320 * density));
                    pinLock.setLayoutParams(lp1);
                    lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    patternLock.setVisibility(View.INVISIBLE);
                    patternBack.addView(pinLock);
                    pinLock.setListener(new LockListener() {

                        @Override
                        public void onLock(boolean success, long timeSpent,int width, int height) {
                            if (success) {
                                patternBack.removeView(pinLock);
                                pinLock = null;
                                mismatchCount = 0;
                                doActionAfterLock();
                            }

                        }
                    }, SharedPrefsAPI.getPin());

                }
            }

        }
    };

    /**
     * Creates the single instance with the application context on first use and returns the same
     * one afterwards.
     */
    public static LockPagerView getInstance() {

        if (instance == null) {
            instance = new LockPagerView(SwipeApp.getAppContext());
        }

        return instance;
    }

    public static LockPagerView getHardInstance() {

        return instance;
    }

    public SharedPrefsAPI.SwipePrefs getPrefs() {
        return prefs;
    }



    /**
     * Forwards the page's image view to the info view.
     */
    public void setCurrentBanner(TouchImageView v) {

        infoView.setCurrentImageView(v);

    }

    Point size;

    public void setSize(Point size) {
        this.size = size;

    }

    public static int locksCount = 0;

    /**
     * Clears the sharing flag for any result; success logs the post type, HASH_TAG for
     * VKUtils.POST_TAG and WIKI for anything else, and shows posted, while failure shows
     * cant_post.
     */
    public void sharingCallback(boolean success, int type) {
        VKUtils.isSharing = false;
        if (success) {
            HashMap<String, String> hm = new HashMap<String, String>();
            if (type == VKUtils.POST_TAG) {
                hm.put("Type", "HASH_TAG");
            } else {
                hm.put("Type", "WIKI");
            }
            FlurryAgent.logEvent("Share photo on vk", hm);
            MyToast.show(LockPagerView.getHardInstance(), SwipeApp.getAppContext().getResources().getString(R.string.posted));

        } else {
            MyToast.show(LockPagerView.getHardInstance(), SwipeApp.getAppContext().getResources().getString(R.string.cant_post));
        }
    }

    public void changeSocial(Integer tag) {
        // -1 is ignored; otherwise the old source's images are cleared, loading stops, its swipe
        // count is reported and reset, and the pager switches with CHANGE, which skips reporting
        // in initSocialPager.
        if (tag!=-1) {
            SocialImages.clearSocial(currentSocial, 1);
            Images.stopLoad();
            AnalyticsAPI.sendEvent("Swipe Event", "Swipe Images", Constants.getSocialAnal(), (long)
                    bannerSV.getSwipesCount());
            FlurryAgent.endTimedEvent(Constants.getSocialAnal());
            bannerSV.resetSwipesCount();

            currentSocial = tag;

            if (prefs.waveOn && prefs.useAccel) {
                accel.start();
            }


            initSocialPager(currentSocial,0,SocialImages.CHANGE);
        }
    }

    public void attachBackground(boolean isAttach) {
        // Detaching turns off both favorite and own backgrounds and marks no page as attached.
        if (!isAttach) {
            SharedPrefsAPI.setUseFavorite(false);
            SharedPrefsAPI.setUseMyBacks(false);
            String text = SwipeApp.getAppContext().getResources().getString(R.string.disattached);

            MyToast.show(this, text);
            adapter.setAttached(-1);
        } else {

            // Attaching succeeds only when prepareFavoriteBitmap accepts the current bitmap; the
            // image offset and the current page index are then saved, otherwise cant_attach is
            // shown and the settings stay as they were.
            boolean fixed = Images.prepareFavoriteBitmap(bannerSV.getCurrentBanner().banner);
            if (fixed) {
                FlurryAgent.logEvent("Lock image");
                SharedPrefsAPI.setUseFavorite(true);

                String text = SwipeApp.getAppContext().getResources().getString(R.string.attached);


                SharedPrefsAPI.setFavOffset(bannerSV.getCurrentBanner().imageOffset);
                adapter.setAttached(bannerSV.getCurrentItem());
                MyToast.show(this, text);
            } else {
                String text = SwipeApp.getAppContext().getResources().getString(R.string.cant_attach);
                MyToast.show(this, text);
            }
        }
    }
}
