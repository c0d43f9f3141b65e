/*
 * Drives a vertical stack of social buttons: one main button is always attached, and tapping it
 * slides the chosen social buttons down into view or pulls them back. realButtons is the on-screen
 * order, with slot 0 as the main button and socialsSize slots filled. refresh() fills those slots
 * from saved preferences, and the click listeners animate and attach or detach the buttons.
 * Picking a social button swaps it into slot 0 and reports its tag to LockPagerView. Detaching
 * after a closing animation goes through MyListener, which removes each faded button on a later
 * message-loop pass.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.LockPagerView;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class ButtonList extends RelativeLayout {

    /**
     * Capacity of both button arrays; the list height below also uses it, so it is fixed at
     * construction.
     */
    int buttonCount = 3;

    /**
     * One button per social, built once and indexed by social number; realButtons only holds
     * references into this array.
     */
    Button[] buttons = new Button[buttonCount];
    Button[] realButtons = new Button[buttonCount];

    public int buttonSize;
    private int gap;

    private int listHeight;
    private int listWidth;

    /**
     * Maps each slot in buttons to a social index that picks the drawable and becomes the button's
     * tag; here slot and social index match.
     */
    int[] buttonSocial = new int[] { 0, 1, 2 };
    int[] socialImage = new int[] { R.drawable.image_btn, R.drawable.instagram_btn, R.drawable.vk_btn };



    public ButtonList(Context context) {
        super(context);

        // Sizes are dp scaled to pixels, e.g. density 2 gives buttonSize 90 and gap 20, so each
        // row step is 110 and listHeight is 330.
        buttonSize = (int) (45 * CommonUtils.getDensity());
        gap = (int) (10 * CommonUtils.getDensity());

        listHeight = (buttonSize + gap) * buttonCount;
        listWidth = (buttonSize + gap);

        for (int i = 0; i < buttonCount; i++) {
            buttons[i] = new Button(getContext());
            buttons[i].setOnClickListener(onSocialClick);
            LayoutParams lp = new LayoutParams(buttonSize,buttonSize);
            lp.width = buttonSize;
            lp.height = buttonSize;
            buttons[i].setLayoutParams(lp);
            buttons[i].setBackgroundResource(socialImage[buttonSocial[i]]);
            buttons[i].setTag(buttonSocial[i]);
        }

        // Only the main button is attached now; the others are added when the list opens.
        addView(buttons[0]);

        buttons[0].setOnClickListener(onMainClick);

        for (int i = 0; i < buttonCount; i++) {
          // Halves the opacity of every button's background drawable.
          buttons[i].getBackground().setAlpha(128);
        }

        // Must run before any click, since the listeners read socialsSize and realButtons.
        refresh();

    }

    /**
     * Collapses an opened list exactly as a main-button tap does, with no online check; does
     * nothing when already closed.
     */
    public void close() {
        if (opened) {

            ((RelativeLayout.LayoutParams)getLayoutParams()).height = listHeight;

            for (int i = 1; i < socialsSize; i++) {

                AnimationSet animationSet = new AnimationSet(true);

                LayoutParams lp = new LayoutParams(buttonSize, buttonSize);
                lp.topMargin = 0;

                // Moves the button to the top at once; the translation below starts it at its old
                // row and slides it there, e.g. slot 2 starts 220px lower at density 2.
                realButtons[i].setLayoutParams(lp);

                TranslateAnimation animation = new TranslateAnimation(
                        0,
                        0,
                        (buttonSize + gap) * i,
                        0
                );

                animation.setDuration(300);

                animationSet.addAnimation(animation);

                AlphaAnimation alpha = new AlphaAnimation(1, 0);
                alpha.setDuration(300);
                animationSet.addAnimation(alpha);

                // A new listener per button, so each one hides and detaches only its own button
                // when its fade ends.
                MyListener listener = new MyListener();
                listener.button = realButtons[i];

                animationSet.setAnimationListener(listener);

                realButtons[i].startAnimation(animationSet);
            }

            opened = false;

        }
    }

    @Override
    public void setVisibility(int visibility) {
        L.d("vkpaper", "setVisibility");
        super.setVisibility(visibility);
    }

    /**
     * Runs at the end of a closing animation to make its button GONE and detach it from this
     * layout.
     */
    private class MyListener implements Animation.AnimationListener {

        public Button button = null;

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            button.setVisibility(GONE);

            // The removal is posted rather than done inside the animation callback, so the view is
            // not detached while its animation is still being processed.
            post(new Runnable() {
                @Override
                public void run() {
                    removeView(button);
                }
            });

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * Number of filled realButtons slots including the main button, e.g. one chosen social gives
     * 2.
     */
    int socialsSize = 0;

    /**
     * Resets to the closed state: hides and detaches every filled slot, then re-attaches
     * buttons[0] at the top as the main button.
     */
    public void refreshSocials() {
        for (int i = 0; i < socialsSize; i++) {
            realButtons[i].setVisibility(GONE);
            if (realButtons[i].getParent() != null) {
                this.removeView(realButtons[i]);
            }
            realButtons[i].setOnClickListener(onSocialClick);
        }
        opened = false;
        // buttons[0] must have been detached by the loop above, because adding a view that still
        // has a parent throws IllegalStateException.
        addView(buttons[0]);
        ((RelativeLayout.LayoutParams)buttons[0].getLayoutParams()).topMargin = 0;
        buttons[0].setOnClickListener(onMainClick);
        buttons[0].setVisibility(VISIBLE);
    }
    /**
     * Rebuilds the slot order from the saved list, whose entries are indices into buttons. For
     * example, [2] gives socialsSize 2 and slots [buttons[0], buttons[2]]. realButtons has three
     * slots, so the list may hold at most two entries.
     */
    public void refresh() {
        setAlpha(1);
        ArrayList <Integer> choosedSocials = SharedPrefsAPI.getChoosedSocials();
        socialsSize = choosedSocials.size() + 1;
        realButtons[0] = buttons[0];

        for (int i = 0; i < choosedSocials.size(); i++) {
            realButtons[i + 1] = buttons[choosedSocials.get(i)];
        }

    }

    /**
     * Toggles the list: when open, collapses it like close(); when closed and online, opens it;
     * when offline, only shows a toast.
     */
    private OnClickListener onMainClick = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (opened) {

                ((RelativeLayout.LayoutParams)getLayoutParams()).height = listHeight;

                for (int i = 1; i < socialsSize; i++) {
                    AnimationSet animationSet = new AnimationSet(true);

                    LayoutParams lp = new LayoutParams(buttonSize, buttonSize);
                    lp.topMargin = 0;

                    realButtons[i].setLayoutParams(lp);

                    TranslateAnimation animation = new TranslateAnimation(
                            0,
                            0,
                            (buttonSize + gap) * i,
                            0
                    );

                    animation.setDuration(300);

                    animationSet.addAnimation(animation);

                    AlphaAnimation alpha = new AlphaAnimation(1, 0);
                    alpha.setDuration(300);
                    animationSet.addAnimation(alpha);

                    MyListener listener = new MyListener();
                    listener.button = realButtons[i];

                    animationSet.setAnimationListener(listener);

                    realButtons[i].startAnimation(animationSet);
                }

                opened = false;
            } else {

                if (ServerAPI.isOnline()) {
                    // Closes other top widgets on the pager before the list expands.
                    LockPagerView.getHardInstance().closeTopWidgets(false);

                    for (int i = 1; i < socialsSize; i++) {
                        realButtons[i].setVisibility(VISIBLE);

                        L.d("vkpaper", "opening " + realButtons[i].getTag() );

                        AnimationSet animationSet = new AnimationSet(true);

                        LayoutParams lp = new LayoutParams(buttonSize, buttonSize);
                        // Stacks slot i one row step below the top, e.g. slot 2 at 220px with
                        // density 2; the translation starts it at the top and slides it down.
                        lp.topMargin = (buttonSize + gap) * i;

                        realButtons[i].setLayoutParams(lp);

                        // A button that was never shown, or was removed after closing, is attached
                        // only once.
                        if (realButtons[i].getParent() == null) {
                            addView(realButtons[i]);
                        }

                        TranslateAnimation animation = new TranslateAnimation(
                                0,
                                0,
                                -(buttonSize + gap) * i,
                                0
                        );

                        animation.setDuration(300);

                        animationSet.addAnimation(animation);

                        AlphaAnimation alpha = new AlphaAnimation(0, 1);
                        alpha.setDuration(300);
                        animationSet.addAnimation(alpha);

                        realButtons[i].startAnimation(animationSet);
                        // Reset on every open because a button that used to sit in slot 0 still
                        // carries onMainClick.
                        realButtons[i].setOnClickListener(onSocialClick);
                    }

                    opened = true;
                } else {
                    MyToast.show(LockPagerView.getHardInstance(), "Нет подключения");
                }
            }

        }
    };
    /**
     * Set to true once the opening animations start, and to false by every collapse path.
     */
    boolean opened = false;

    /**
     * Selecting a social collapses every slot to the top. All buttons except the tapped one fade
     * and are removed, while the tapped one stays visible. It is then swapped into slot 0 as the
     * new main button. For example, with [A, B, C], tapping C removes A and B, reorders the slots
     * to [C, B, A], and passes C's tag to changeSocial.
     */
    private OnClickListener onSocialClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays 0 when v is not found in the shown slots of realButtons.
            int clickPosition = 0;

            int i;

            for (i = 0; i < socialsSize; i++) {
                if (realButtons[i] == v) {
                    clickPosition = i;
                }
            }

            ((RelativeLayout.LayoutParams)getLayoutParams()).height = listHeight;

            // Starts at slot 0, so the current main button also fades out unless it was the one
            // tapped.
            for (i = 0; i < socialsSize; i++) {
                AnimationSet animationSet = new AnimationSet(true);

                LayoutParams lp = new LayoutParams(buttonSize, buttonSize);
                lp.topMargin = 0;

                realButtons[i].setLayoutParams(lp);

                TranslateAnimation animation = new TranslateAnimation(
                        0,
                        0,
                        (buttonSize + gap) * i,
                        0
                );

                animation.setDuration(300);

                animationSet.addAnimation(animation);

                // The tapped button gets no fade and no listener, so it stays attached at the top.
                if (i!= clickPosition) {
                    AlphaAnimation alpha = new AlphaAnimation(1, 0);
                    alpha.setDuration(300);
                    animationSet.addAnimation(alpha);
                    MyListener listener = new MyListener();
                    listener.button = realButtons[i];
                    animationSet.setAnimationListener(listener);
                }

                realButtons[i].startAnimation(animationSet);
            }

            opened = false;

            Button temp = realButtons[clickPosition];
            realButtons[clickPosition] = realButtons[0];
            // The old main button takes the tapped slot and becomes a social button again for the
            // next open.
            realButtons[clickPosition].setOnClickListener(onSocialClick);

            realButtons[0] = temp;
            realButtons[0].setOnClickListener(onMainClick);

            LockPagerView.getHardInstance().changeSocial((Integer)realButtons[0].getTag());
        }
    };

}
