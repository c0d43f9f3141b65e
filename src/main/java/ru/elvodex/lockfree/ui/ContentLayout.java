/*
 * Shows one full-screen banner page of the lock screen pager, which the user drags upward to
 * unlock, with a bottom button bar that a tap swaps against a shared music player. The touch
 * listener sorts each gesture into one of four cases: a miss outside the page, a tap, an upward
 * drag that moves the page with the finger, or a downward swipe that opens or closes the top
 * widgets. On release, an upward drag goes to a SwipeAnimator chosen from the finger speed that
 * SpeedMeter measures. onDraw runs the active animator on every frame and asks for another frame,
 * sharing offsetY, downingV and prevTime with it. A fling that leaves the page fully above the
 * screen unlocks through LockPagerView, while a fall back that settles at rest ends the drag.
 */
package ru.elvodex.lockfree.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.custom.AdButtons;
import ru.elvodex.lockfree.custom.InfoView;
import ru.elvodex.lockfree.custom.PlayerLayout;
import ru.elvodex.lockfree.custom.SimpleButtons;
import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.L;

@SuppressLint("ClickableViewAccessibility") public class ContentLayout extends RelativeLayout {

    public TouchImageView imageView;

    InfoView infoView;

    PlayerLayout player;

    RelativeLayout simpleButtons;
    /**
     * Sentinel that SpeedMeter.getV returns when it has fewer than two samples; onUp reads it as a
     * full-speed upward fling.
     */
    private float INF_V = 1000000;
    /**
     * Consumes every touch on this layout and runs one gesture as a small state machine:
     * ACTION_DOWN resets the flags, ACTION_MOVE decides and then follows the drag, and ACTION_UP
     * or an early release hands off to onUp.
     */
    protected OnTouchListener onTouch = new OnTouchListener() {
        float beginY = 0, preY = 0;
        private boolean paused = false;
        private boolean beginDrag = false;
        private boolean missed = false;
        private boolean upped = false;
        // True when the first decisive move went up (raw Y fell); it chooses which half of onUp
        // handles the release.
        private boolean upSide;
        // Distance in pixels the finger must travel before a move counts as a drag or swipe rather
        // than a tap.
        private float moveOffset;
        // Read on each ACTION_DOWN; the drag releases itself once the finger comes within 20dp of
        // this height.
        private int statusHeight = 0;
        private float downingV;
        private int upOffset;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    statusHeight = Images.getStatusBarHeight();
                    // Restores full bounce strength in case a previous fall back was interrupted
                    // mid-bounce.
                    hits = 1f;
                    upped = false;
                    paused = false;
                    lockScreen.onBannerTouch();
                    lockScreen.setCurrentBanner(imageView);
                    beginY = event.getRawY();
                    // A touch whose raw Y lies outside the page's current vertical span is marked
                    // missed, so its moves and release are ignored.
                    if (offsetY - upOffset > beginY || offsetY - upOffset + dh < beginY) {
                        missed = true;
                        break;
                    }
                    // Stops any running fling or bounce, so the finger takes over the page at its
                    // current offset.
                    swipeAnimator = null;
                    // With a pattern lock active the threshold doubles to 40dp and the speed meter
                    // is not reset, because the page does not follow the finger then.
                    if (lockScreen.patternIsActive == false) {
                        speedMeter.refresh();
                        moveOffset = 20 * density;
                    } else {
                        moveOffset = 40 * density;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    if (missed || upped) {
                        break;
                    }

                    if (beginDrag == false) {
                        preY = event.getRawY();
                        speedMeter.addPoint((int) preY);
                        // Dragging starts once the finger passes the threshold, or at once when
                        // the page is already displaced, for example when it is caught
                        // mid-animation.
                        if (Math.abs(preY - beginY) > moveOffset || offsetY != upOffset) {

                            if (offsetY == upOffset) {
                                if (preY < beginY) { //Up
                                    upSide = true;
                                    // While the top widgets are open, beginDrag stays false, and
                                    // the release is handled by the topWidgetsOpened branch of
                                    // onUp instead.
                                    if (lockScreen.topWidgetsOpened == false) {
                                        // Paging is switched off so the horizontal pager cannot
                                        // take over the vertical gesture; every path through onUp,
                                        // onDown and onUp() switches it back on.
                                        LockPagerView.getHardInstance().getPager().setPagingEnabled(false);
                                        beginDrag = true;
                                        lockScreen.startDrag();
                                        imageView.clearAnim();
                                    }

                                } else {
                                    upSide = false;
                                }
                            } else {
                                LockPagerView.getHardInstance().getPager().setPagingEnabled(false);
                                beginDrag = true;
                                lockScreen.startDrag();
                            }

                        }
                        break;
                    }
                    speedMeter.addPoint((int) event.getRawY());

                    if (upSide && lockScreen.topWidgetsOpened == false) {
                        // The page moves by the finger's step since the last event, and the clamp
                        // keeps it from going below its rest position.
                        if (!lockScreen.patternIsActive) {
                            offsetY += event.getRawY() - preY;
                        }
                        if (offsetY > upOffset) {
                            offsetY = upOffset;
                        }
                    }
                    invalidate();
                    preY = event.getRawY();
                    // Reaching the status bar area ends the gesture early; upped makes the rest of
                    // the moves and the later ACTION_UP do nothing.
                    if (preY <= statusHeight + 20 * density) {
                        upped = true;
                        onUp(event);
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // The flags are cleared here rather than on ACTION_DOWN so that a missed or
                    // early-released gesture produces no second action.
                    if (missed) {
                        missed = false;
                        break;
                    } else if (upped) {
                        upped = false;
                        break;
                    } else {
                        onUp(event);
                    }

            }
            // Returning true for every action keeps the rest of the gesture's events coming to
            // this listener.
            return true;
        }

        // Decides what a release means from the gesture's direction and state: a swipe past
        // moveOffset closes the top widgets, unlocks a pattern screen or opens the widgets, a drag
        // becomes a fling, and anything shorter is treated as a tap through changeWidgets.
        private void onUp(MotionEvent event) {
            if (upSide) {

                if (lockScreen.topWidgetsOpened) {
                    if (event.getRawY() - beginY < -moveOffset) {
                        lockScreen.closeTopWidgets(true);
                    } else {
                        changeWidgets(event.getRawX(), event.getRawY());
                    }
                    LockPagerView.getHardInstance().getPager().setPagingEnabled(true);
                    imageView.refreshAnim();
                } else if (lockScreen.patternIsActive) {

                    if (event.getRawY() - beginY < -moveOffset) {
                        lockScreen.justUnlock();
                    } else {
                        changeWidgets(event.getRawX(), event.getRawY());
                    }
                    LockPagerView.getHardInstance().getPager().setPagingEnabled(true);
                } else if (beginDrag) {
                    // Resets the frame clock, so the animator's first step measures time from the
                    // release and not from an old frame.
                    prevTime = System.currentTimeMillis();

                    downingV = speedMeter.getV();
                    // Speeds are in pixels per millisecond and negative upward; a missing
                    // measurement becomes full upward speed, and anything else is clamped to plus
                    // or minus maxV.
                    if (downingV == INF_V)
                        downingV = -maxV;
                    else {
                        downingV = Math.min(maxV, downingV);
                        downingV = Math.max(-maxV, downingV);
                    }

                    // At density 2, maxV is 8, so a release faster than -1.2 px/ms after at least
                    // 200px of upward travel flings up at -8; anything slower falls back with its
                    // own speed.
                    if (downingV < -maxV * 0.15f && event.getRawY() - beginY < -100 * density) {
                        downingV = -maxV;
                        dropUp(downingV);
                    } else {
                        dropDown(downingV);
                    }
                } else {
                    changeWidgets(event.getRawX(), event.getRawY());
                    LockPagerView.getHardInstance().getPager().setPagingEnabled(true);
                    imageView.refreshAnim();
                }
            } else {

                // A downward swipe past the threshold toggles the top widgets; a shorter one is a
                // tap.
                if (event.getRawY() - beginY > moveOffset) {

                    if (lockScreen.topWidgetsOpened) {
                        lockScreen.closeTopWidgets(false);
                    } else {
                        lockScreen.openTopWidgets();
                    }
                } else {
                    changeWidgets(event.getRawX(), event.getRawY());
                }
                LockPagerView.getHardInstance().getPager().setPagingEnabled(true);
                imageView.refreshAnim();
            }
            // Cleared on every release, early ones included, so the next gesture starts in the
            // undecided state.
            beginDrag = false;
        }
    };

    /**
     * Tap handler. It does nothing while the banner is preparing, opens the banner's URL when the
     * banner is lookable, and otherwise swaps the button bar with the player or fades the bar in
     * or out. The changing flag drops taps that arrive while an animation is still running.
     */
    protected void changeWidgets(float x, float y) {
        if (imageView.bannerObject.inPreparing == false) {
            if (imageView.bannerObject.isLookable == false) {
                if (changing == false) {
                    changing = true;
                    // Buttons hidden: if the player sits in this layout, it slides down by
                    // PLAYER_SIZE dp and playerChangingListener then slides the buttons up;
                    // otherwise the buttons simply fade in.
                    if (simpleButtons.getVisibility() == View.GONE) {

                        player = LockPagerView.getHardInstance().player;
                        if (player != null && player.getParent() == this) {
                            TranslateAnimation tr = new TranslateAnimation(0, 0, 0, Constants.PLAYER_SIZE * density);
                            tr.setDuration(150);
                            tr.setAnimationListener(playerChangingListener);
                            player.startAnimation(tr);
                        } else {
                            simpleButtons.setVisibility(View.VISIBLE);
                            AlphaAnimation aa = new AlphaAnimation(0, 1f);
                            aa.setDuration(300);
                            simpleButtons.startAnimation(aa);
                            // Only the fade-in has no end listener, so changing is cleared here at
                            // once.
                            changing = false;
                        }
                    } else {
                        // Buttons shown and a player is attached somewhere: the player is moved
                        // into this layout, hidden, before the buttons slide down and
                        // buttonsChangingListener brings it up.
                        player = LockPagerView.getHardInstance().player;
                        if (player != null && player.getParent() != null) {
                            if (player.getParent() != this) {
                                ((RelativeLayout) player.getParent()).removeView(player);
                                this.addView(player);
                                player.setVisibility(View.GONE);
                            }
                            TranslateAnimation tr = new TranslateAnimation(0, 0, 0, Constants.PLAYER_SIZE * density);
                            tr.setDuration(150);
                            tr.setAnimationListener(buttonsChangingListener);
                            simpleButtons.startAnimation(tr);
                        } else if (LockPagerView.getHardInstance().getPager().getCurrentItem() <= 0 || imageView.isMain) {
                            AlphaAnimation aa = new AlphaAnimation(1f, 0);
                            aa.setDuration(300);
                            aa.setAnimationListener(alphaChangedListener);
                            simpleButtons.startAnimation(aa);
                        } else {
                            changing = false;
                        }
                    }
                }
            } else {
                lockScreen.unlockToURL();
            }
        }
    }


    /**
     * Set when a button or player swap starts, and cleared by changedListener,
     * alphaChangedListener or the synchronous branches of changeWidgets.
     */
    protected boolean changing = false;

    /**
     * Second half of the player-to-buttons swap: hides the player and slides the buttons up from
     * PLAYER_SIZE dp below into place.
     */
    private Animation.AnimationListener playerChangingListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            player.setVisibility(View.GONE);
            TranslateAnimation tr = new TranslateAnimation(0, 0, Constants.PLAYER_SIZE * density, 0);
            tr.setDuration(150);
            tr.setAnimationListener(changedListener);
            simpleButtons.startAnimation(tr);
            simpleButtons.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Second half of the buttons-to-player swap: hides the buttons and slides the player up into
     * place.
     */
    private Animation.AnimationListener buttonsChangingListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            simpleButtons.setVisibility(View.GONE);
            TranslateAnimation tr = new TranslateAnimation(0, 0, Constants.PLAYER_SIZE * density, 0);

            tr.setDuration(150);
            tr.setAnimationListener(changedListener);
            player.startAnimation(tr);
            player.setVisibility(View.VISIBLE);
        }
    };

    private Animation.AnimationListener changedListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            changing = false;
        }
    };

    /**
     * End of the fade-out, which needs GONE afterwards because the alpha animation alone does not
     * change the visibility.
     */
    private Animation.AnimationListener alphaChangedListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            simpleButtons.setVisibility(View.GONE);
            changing = false;
        }
    };
    /**
     * Filled only while a drag is in progress; onUp reads its speed once on release.
     */
    private SpeedMeter speedMeter = new SpeedMeter();

    /**
     * Percent of screen height per pixel, used by the upward animators to scale speed by the
     * distance left.
     */
    private float pxp = 0;
    private LockPagerView lockScreen;

    /**
     * Screen height in pixels; an offsetY of -dh puts the page fully above the screen.
     */
    private int dh;
    /**
     * Vertical position of the page that onDraw applies with setY: upOffset at rest, negative when
     * pulled up.
     */
    protected float offsetY;
    private float density;
    /**
     * Rest position; the drag and the fall back clamp offsetY so it never goes below this value.
     */
    protected float upOffset = 0;

    /**
     * Current animation speed in px/ms, set by dropDown, dropUp or the force methods and then
     * changed by the animators.
     */
    private float downingV;
    /**
     * Gravity of the fall back in px/ms², added to downingV for each elapsed millisecond.
     */
    private float downingA;
    /**
     * Bounce damping factor, halved at each bounce and reset to 1 when the fall back settles or a
     * new touch starts.
     */
    private float hits = 1f;

    /**
     * Time of the previous frame; each animator step moves by speed times the milliseconds since
     * then.
     */
    private long prevTime;

    public ContentLayout(Context context) {
        super(context);
        this.setOnTouchListener(onTouch);
        // This first value is replaced by the real window height below, which is the one the
        // animators use.
        dh = LockPagerView.getHardInstance().windowHeight;
        density = CommonUtils.getDensity();
        setWillNotDraw(false);
        lockScreen = LockPagerView.getHardInstance();
        Point realSize = new Point();
        CommonUtils.getWindowSize(realSize);

        dh = realSize.y;
        downingA = .006f * density;
        // With a 2000px screen, pxp is 0.05, meaning each pixel is 0.05 percent of the height.
        pxp = 100f / dh;

    }

    /**
     * imageView is null afterwards, and onPause, onResume, onUp, onDown and changeWidgets all
     * dereference it, so none of them may run after this.
     */
    public void onDestroy() {
        if (infoView != null)
            removeView(infoView);
        removeView(imageView);
        imageView.onDestroy();
        imageView = null;
    }

    /**
     * Top fling speed, 4dp per millisecond, in pixels.
     */
    private float maxV = 4f * CommonUtils.getDensity();



    /**
     * Must run before any touch or tap, since the listener and changeWidgets use imageView and
     * simpleButtons.
     */
    public void setImageView(TouchImageView imageView) {

        this.imageView = imageView;
        LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        addView(imageView);

        // Only a lookable banner of type banner_app gets the full-width, 100dp AdButtons bar;
        // every other banner gets the small SimpleButtons at the bottom left with 10dp margins.
        if (imageView.bannerObject == null || !imageView.bannerObject.isLookable || !imageView.bannerObject.bannerType.equals("banner_app")) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            simpleButtons = new SimpleButtons(getContext());
            lp.bottomMargin = (int) (10 * CommonUtils.getDensity());
            lp.leftMargin = (int) (10 * CommonUtils.getDensity());
            // A lookable banner starts with its simple buttons hidden; the visibility is set
            // before the view is added.
            if (imageView.bannerObject != null && imageView.bannerObject.isLookable) {
                hideButtons();
            }
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (100 * density));
            simpleButtons = new AdButtons(getContext());
            ((AdButtons) simpleButtons).setContent(imageView.bannerObject);
        }
        lp.addRule(ALIGN_PARENT_BOTTOM);

        simpleButtons.setLayoutParams(lp);

        addView(simpleButtons);

    }

    /**
     * Takes over the shared info view from whichever layout held it, and also the player when it
     * is enabled in the preferences.
     */
    public void setInfoView() {
        infoView = LockPagerView.getHardInstance().infoView;



        hideButtons();
        if (infoView.getParent() != null) {
            ((RelativeLayout) infoView.getParent()).removeView(infoView);
        }
        this.addView(infoView);

        if (LockPagerView.getHardInstance().getPrefs().playerOn)
            initPlayer();
    }

    /**
     * The shared player is moved here only while music is playing; it then replaces the simple
     * buttons, while an AdButtons bar stays visible.
     */
    protected void initPlayer() {
        AudioManager am = (AudioManager) SwipeApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        if (am.isMusicActive()) {

            if (LockPagerView.getHardInstance().player.getParent() != null) {
                ((RelativeLayout) LockPagerView.getHardInstance().player.getParent()).removeView(LockPagerView.getHardInstance().player);

            }
            this.addView(LockPagerView.getHardInstance().player);

            LockPagerView.getHardInstance().player.setVisibility(View.VISIBLE);

            if (simpleButtons != null && !(simpleButtons instanceof AdButtons))
                simpleButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Drives every animation: it applies offsetY, advances the active SwipeAnimator using the time
     * since prevTime, and then invalidates, so a new frame is always requested.
     */
    @SuppressLint("NewApi")
    @Override
    public void onDraw(Canvas c) {

        super.onDraw(c);

        // The position is applied before the animator runs, so each step shows up one frame later.
        setY(offsetY);
        // Guards the first frame, where a zero prevTime would make the elapsed time the whole
        // epoch.
        if (prevTime == 0)
            prevTime = System.currentTimeMillis();
        if (swipeAnimator != null)
            swipeAnimator.animate();

        prevTime = System.currentTimeMillis();

        invalidate();

    }

    private interface SwipeAnimator {
        void animate();
    }

    /**
     * Null means the page is idle or under the finger; each animator sets it back to null when it
     * finishes.
     */
    public SwipeAnimator swipeAnimator;

    // Falls back to the rest position, bouncing with decreasing strength before settling
    public SwipeAnimator swipeBackDown = new SwipeAnimator() {
        @Override
        public void animate() {
            // Gravity raises the speed by downingA for each elapsed millisecond, and the page
            // moves by speed times elapsed time, capped at the rest position.
            downingV += downingA * (System.currentTimeMillis() - prevTime);
            offsetY = (int) Math.min(upOffset, offsetY + downingV * (System.currentTimeMillis() - prevTime));
            // On hitting rest the speed is reversed and damped: a 2 px/ms hit bounces up at -1.25
            // with hits becoming 0.5, and the next hit at that speed bounces at about -0.39.
            if (offsetY == upOffset) {
                downingV = -downingV * hits * 0.625f;
                hits *= 0.5f;
            }
            // The page settles once the bounce speed falls below two frames' worth of gravity at
            // rest; onDown then ends the drag.
            if (Math.abs(downingV) < downingA * (System.currentTimeMillis() - prevTime) * 2 && offsetY == upOffset) {
                downingV = 0;
                hits = 1f;
                swipeAnimator = null;
                L.d("vkpaper", "onDown");
                onDown();
            } else if (offsetY <= -dh) {
                swipeAnimator = null;
                L.d("vkpaper", "onDown");
                onUp();
            }
        }
    };
    private SwipeAnimator swipeUp = new SwipeAnimator() {
        @Override
        public void animate() {
            // Speed scales with the fraction of screen left to travel, down to a floor of 10
            // percent: with dh 2000 and offsetY -1000, perc is 0.05 × 1000 × 0.01 = 0.5.
            float path = offsetY + dh;
            float perc = Math.max(0.1f, pxp * path * 0.01f);

            offsetY = Math.max(-dh, offsetY + downingV * perc * (System.currentTimeMillis() - prevTime));
            if (offsetY <= -dh) {
                swipeAnimator = null;
                onUp();
            }
        }
    };
    /**
     * Same motion as swipeUp, but finishing through onUpURL so the unlock opens the banner's URL.
     */
    private SwipeAnimator swipeUpURL = new SwipeAnimator() {
        @Override
        public void animate() {
            float path = offsetY + dh;
            float perc = Math.max(0.1f, pxp * path * 0.01f);

            offsetY = Math.max(-dh, offsetY + downingV * perc * (System.currentTimeMillis() - prevTime));
            if (offsetY <= -dh) {
                swipeAnimator = null;
                onUpURL();
            }
        }
    };

    /**
     * Starts the fall back with the given release speed; negative values first carry the page up
     * before gravity turns it.
     */
    public void dropDown(float downingV) {
        this.downingV = downingV;
        swipeAnimator = swipeBackDown;
    }

    public void dropUp(float downingV) {
        this.downingV = downingV;
        swipeAnimator = swipeUp;
    }

    /**
     * Starts a full-speed upward fling without a touch, notifying the pager with startDrag as a
     * real drag would.
     */
    public void forceUnlockToURL() {
        downingV = -maxV;
        lockScreen.startDrag();
        swipeAnimator = swipeUpURL;
    }

    public void forceUnlock() {
        downingV = -maxV;
        lockScreen.startDrag();
        swipeAnimator = swipeUp;
    }

    // Estimates drag velocity from the last few touch positions kept in a ring buffer
    private class SpeedMeter {
        /**
         * Ring buffer of the last four raw Y positions and their times; l is the index of the
         * newest entry, and all counts the samples since the last refresh.
         */
        private final int n = 4;
        private int[] points = new int[n];
        private long[] times = new long[n];
        private int l = -1;
        private int all = 0;

        public void addPoint(int p) {
            l++;
            all++;
            if (l == n)
                l = 0;
            points[l] = p;
            times[l] = System.currentTimeMillis();
        }

        /**
         * Only the indexes are reset; old array contents are overwritten before getV can read
         * them.
         */
        public void refresh() {
            all = 0;
            l = -1;
        }

        /**
         * Speed in px/ms from the oldest to the newest sample held. Once the buffer has wrapped,
         * the oldest is the slot after l, or slot 0 when l is last; before that, it is slot 0.
         */
        public float getV() {
            if (l == -1 || all == 1)
                return INF_V;
            else if (all > n) {
                if (l < n - 1) {
                    return ((float) (points[l] - points[l + 1])) / (times[l] - times[l + 1]);
                } else
                    return ((float) (points[l] - points[0])) / (times[l] - times[0]);
            } else {
                // Samples 800, 780, 750, 700 taken at 0, 10, 20, 30 ms give (700 − 800) / 30 ≈
                // -3.33 px/ms, an upward movement.
                return ((float) (points[l] - points[0])) / (times[l] - times[0]);
            }

        }
    }

    /**
     * Finishes an unlock: paging is restored before LockPagerView unlocks with this page's banner.
     */
    public void onUp() {
        lockScreen.getPager().setPagingEnabled(true);
        lockScreen.forceUnlock(imageView.bannerObject);
        imageView.clearAnim();

    }

    public void onUpURL() {
        lockScreen.getPager().setPagingEnabled(true);

        lockScreen.forceUnlockToURL(imageView.bannerObject);
        imageView.clearAnim();
    }

    /**
     * Ends a drag that fell back to rest: paging and the image animation resume, and the pager is
     * told the drag stopped.
     */
    public void onDown() {
        LockPagerView.getHardInstance().getPager().setPagingEnabled(true);
        imageView.refreshAnim();
        lockScreen.stopDrag();
    }

    public void setPost(SocialImages.Post post) {
    }

    public void onSocialClose(SocialImages.Post post) {
    }

    /**
     * Puts this layout's gesture listener back in place.
     */
    public void onClosePager() {
        this.setOnTouchListener(onTouch);
    }

    public void onPause() {
        imageView.onPause();
    }

    public void onResume() {
        imageView.onResume();
    }

    /**
     * Only simple buttons are hidden; an AdButtons bar always stays visible.
     */
    public void hideButtons() {
        if (simpleButtons != null && !(simpleButtons instanceof AdButtons))
            simpleButtons.setVisibility(View.GONE);
    }

}
