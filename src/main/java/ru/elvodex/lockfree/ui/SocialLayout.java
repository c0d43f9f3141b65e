/*
 * Content page that shows a post's social buttons along the bottom over a full-size image, and
 * swaps that button bar with the shared music player widget held by LockPagerView. changeWidgets
 * runs the swap as chained animations. The visible widget slides down by PLAYER_SIZE times the
 * screen density, a listener hides it and slides the other one up, and changedListener clears the
 * changing flag that blocks new swaps in the meantime. setPost must run before changeWidgets or
 * initPlayer, since it creates the buttons and reads the density.
 */
package ru.elvodex.lockfree.ui;

import android.content.Context;
import android.media.AudioManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import ru.elvodex.lockfree.ads.SocialImages;
import ru.elvodex.lockfree.custom.PlayerLayout;
import ru.elvodex.lockfree.custom.SocialButtons;
import ru.elvodex.lockfree.custom.TouchImageView;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.Constants;

public class SocialLayout extends ContentLayout {
    private SocialButtons simpleButtons;
    /**
     * Fetched again from LockPagerView on every swap; the animation listeners act on whichever
     * player was fetched last.
     */
    PlayerLayout player;
    float density;
    /**
     * True from the start of a swap until its last animation ends, or until a branch finishes
     * without animating; while it is set, changeWidgets returns at once.
     */
    protected boolean changing = false;

    public SocialLayout(Context context) {
        super(context);

    }

    @Override
    public void setPost(SocialImages.Post post) {
        simpleButtons = new SocialButtons(getContext(), this);
        simpleButtons.setPost(post);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        simpleButtons.setLayoutParams(lp2);
        // Children added later draw above earlier ones, so the bar overlays the image only when
        // this runs after setImageView.
        addView(simpleButtons);
        density = CommonUtils.getDensity();
    }

    @Override
    public void setImageView(TouchImageView imageView) {
        this.imageView = imageView;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        addView(imageView);
    }

    @Override
    protected void changeWidgets(float x, float y) {
        // A swap is also skipped while the image's banner is still preparing.
        if (imageView.bannerObject.inPreparing || changing) {
            return;
        }
        changing = true;
        if (simpleButtons.getVisibility() == GONE) {
            player = LockPagerView.getHardInstance().player;
            if (player != null && player.getParent() == this) {
                // Slides the player down out of view; for example a size of 50 at density 2.0
                // moves it 100 pixels over 150 ms, after which playerChangingListener brings the
                // buttons back.
                TranslateAnimation tr = new TranslateAnimation(0, 0, 0, Constants.PLAYER_SIZE * density);
                tr.setDuration(150);
                tr.setAnimationListener(playerChangingListener);
                player.startAnimation(tr);
            } else {
                // With no player in this layout, the buttons simply fade in and the guard is
                // released at once.
                simpleButtons.setVisibility(VISIBLE);
                AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
                aa.setDuration(300);
                simpleButtons.startAnimation(aa);
                changing = false;
            }

        } else {
            player = LockPagerView.getHardInstance().player;
            if (player != null && player.getParent() != null) {
                // A view can have only one parent, so the shared player is detached from another
                // page before being added here, and stays hidden until the buttons have slid away.
                if (player.getParent() != this) {
                    ((RelativeLayout) player.getParent()).removeView(player);
                    addView(player);
                    player.setVisibility(GONE);
                }
                TranslateAnimation tr = new TranslateAnimation(0, 0, 0, Constants.PLAYER_SIZE * density);
                tr.setDuration(150);
                tr.setAnimationListener(buttonsChangingListener);
                simpleButtons.startAnimation(tr);
            } else {
                // No player to bring in, so no animation clears the guard.
                changing = false;
            }


        }
    }

    private Animation.AnimationListener playerChangingListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Hides the player and slides the buttons up from the same offset the player left
            // through; changedListener then ends the swap.
            player.setVisibility(GONE);
            TranslateAnimation tr = new TranslateAnimation(0, 0, Constants.PLAYER_SIZE * density, 0);
            tr.setDuration(150);
            tr.setAnimationListener(changedListener);
            simpleButtons.startAnimation(tr);
            simpleButtons.setVisibility(VISIBLE);
        }
    };

    private Animation.AnimationListener buttonsChangingListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Mirror of playerChangingListener: hides the buttons and slides the player up into
            // their place.
            simpleButtons.setVisibility(GONE);
            TranslateAnimation tr = new TranslateAnimation(0, 0, Constants.PLAYER_SIZE * density, 0);
            tr.setDuration(150);
            tr.setAnimationListener(changedListener);
            player.startAnimation(tr);
            player.setVisibility(VISIBLE);
        }
    };

    private Animation.AnimationListener changedListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            changing = false;
        }
    };

    @Override
    protected void initPlayer() {

        // The page opens showing the player instead of the buttons only while music is already
        // playing; the player is first taken from whichever page held it, since a view may have
        // just one parent.
        if (((AudioManager) SwipeApp.getAppContext().getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
            if (LockPagerView.getHardInstance().player.getParent() != null) {
                ((RelativeLayout) LockPagerView.getHardInstance().player.getParent()).removeView(LockPagerView.getHardInstance().player);
            }
            addView(LockPagerView.getHardInstance().player);
            LockPagerView.getHardInstance().player.setVisibility(VISIBLE);
            simpleButtons.setVisibility(GONE);
        }
    }

}
