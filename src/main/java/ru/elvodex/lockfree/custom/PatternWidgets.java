/*
 * Draws a semi-transparent overlay with three main buttons on an inner arc and favourite-app icons
 * on an outer arc, both placed above or beside a point passed to repos. At construction, saved
 * package names from SharedPrefsAPI become icons through addApp, and the list is written back
 * after each swipe deletion. Tapping an app icon hides the overlay and passes its package to
 * fastAppClickListener. Swiping it left plays a delete animation whose end, in deleteListener,
 * removes the icon, returns the package to the ChooseApps panel and re-spaces the arc. The plus
 * button opens and closes that panel inside mainLayout, while isChoosing, isDeleting and
 * deletingView keep these animations from overlapping.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.CommonUtils;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * Виджеты, соответствующие выполнению графического ключа с несколькимим кнопками
 * Данный класс является ответственным за отображение всех виджетов, получает информацию о списке избранных приложений и интерфейс
 * для взаимодействия с ними от SharedPrefsAPI
 */
public class PatternWidgets extends RelativeLayout implements IWidgets {
    ArrayList<TransButton> btns;

    /**
     * Both delete animations report to the same deleteListener, which tells them apart only by
     * comparing against deleteNewAppsAnim.
     */
    Animation deleteAnim, deleteNewAppsAnim,//анимация удаления и удаления списка избранных приложений
            scaleAnimation;//анимация появления элемента
    private Animation scaleAnim;//анимация выбора элемента
    double fromAngle,//угол, с которого начинается первая иконка
    toAngle;//угол, на котором заканчивается последняя иконка
    /**
     * Set by repos to the touch point shifted left by half a main button and up by a full one;
     * every icon margin is this origin plus an offset on a circle, and both stay 0 until repos
     * runs.
     */
    int xx,//центральная точка вокруг которой формируются иконки
    yy;
    private int widgetSize;//размер кнопки
    private float density;//плотность пикселей
    private RelativeLayout mainLayout;//главный Layout для виджетов
    private ImageView unlockIV, //значок разблокировки
    plusIV;//значок появлнения списка избранных приложений
    private ImageView[] mainIVs;//массив "основных" виджетов
    private ArrayList<ImageView> appIVs;//массв иконок избранных приложений
    private ChooseApps newAppsView;//созданный View для выбора приожений
    /**
     * isChoosing stays true from opening the panel until its close animation has finished, and
     * isDeleting blocks a second close animation from restarting while one runs.
     */
    private boolean isChoosing,//выбираются ли приложения (т.е. открыт ли ChooseApps)
            isDeleting;//удаляется ли в данный момент ChooseApps
    public FastAppClickListener fastAppClickListener;
    public SimpleToggleButton favBtn;
    /**
     * appsCount tracks appIVs.size(): addApp raises both together and the posted removal in
     * deleteListener lowers both together.
     */
    private int appsCount, mainWidgetSize;

    public PatternWidgets(Context context) {
        this(context, null);
    }

    /**
     * Field initializers run before initButtons, so the listeners, appsPackages, maxCount and dist
     * declared lower down already exist when saved apps are added.
     */
    public PatternWidgets(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons();
    }

    /**
     * Does nothing if the panel was never created, is already detached, or is already sliding out.
     */
    public void closeChooseApps() {
        if (newAppsView != null && newAppsView.getParent() != null)
            if (!isDeleting) {
                if (deleteNewAppsAnim == null) {
                    deleteNewAppsAnim = AnimationUtils.loadAnimation(getContext(),
                            R.anim.apps_toleft);
                    // This listener is shared with deleteAnim. The end of this animation is what
                    // marks the end as a panel close.
                    deleteNewAppsAnim.setAnimationListener(deleteListener);
                }

                newAppsView.startAnimation(deleteNewAppsAnim);
                // Set after starting the animation; it is cleared only in the posted runnable once
                // the slide-out ends.
                isDeleting = true;
            }
    }

    public void setMainLayout(RelativeLayout rl) {
        mainLayout = rl;
    }

    //при нажатии на график. кнопку закрывается ChooseApps, если открыт
    private void initButtons() {
        setBackgroundColor(getResources().getColor(R.color.transblack));
        // A tap on the empty overlay, outside any icon, closes the app panel if it is open.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChooseApps();
            }
        });
        deleteAnim = AnimationUtils.loadAnimation(getContext(), R.anim.delete);
        scaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.app_scale);
        deleteAnim.setAnimationListener(deleteListener);

        // Sizes are given in dp and converted to pixels: with density 2.0, app icons are 90 px and
        // main buttons 120 px square.
        density = getResources().getDisplayMetrics().density;
        widgetSize = (int) (45 * density);
        mainWidgetSize = (int) (60 * density);

        //установка нужных параметров
        unlockIV = new ImageView(getContext());
        LayoutParams lp1 = new LayoutParams(mainWidgetSize, mainWidgetSize);
        unlockIV.setLayoutParams(lp1);
        addView(unlockIV);

        toPhinetIV = new ImageView(getContext());
        LayoutParams lp2 = new LayoutParams(mainWidgetSize, mainWidgetSize);
        toPhinetIV.setLayoutParams(lp2);
        addView(toPhinetIV);

        plusIV = new ImageView(getContext());
        LayoutParams lp3 = new LayoutParams(widgetSize, widgetSize);
        plusIV.setImageResource(R.drawable.plus);
        plusIV.setLayoutParams(lp3);
        addView(plusIV);

        scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.app_up);

        unlockIV.setOnClickListener(onUnlock);
        plusIV.setOnClickListener(onPlus);

        // The order matters: repos gives index 0, 1 and 2 consecutive angles, and index 1, the
        // plus button, is the one hidden once the cap is reached.
        mainIVs = new ImageView[3];
        mainIVs[0] = unlockIV;
        mainIVs[1] = plusIV;
        mainIVs[2] = toPhinetIV;


        appsCount = 0;
        appIVs = new ArrayList<>();
        // Runs before any repos call, so fromAngle and toAngle are 0 and every saved icon gets
        // alpha 0; with xx of 0 and density 2 that is a left margin of 320 px, until repos moves
        // it.
        String prefs[] = SharedPrefsAPI.getFastApps();
        for (int i = 0; i < prefs.length; i++)
            addApp(prefs[i]);
    }

    //окружность из возможных виджетов
    public void repos(int x, int y) {

        Point ws = CommonUtils.getWindowSize();
        int width = ws.x;
        // Margins are top-left corners, so this shift keeps a main button horizontally centred on
        // the touch point.
        xx = x - mainWidgetSize / 2;
        yy = y - mainWidgetSize;

        fromAngle = toAngle = 0;
        double delta = 22.25;

        // Picks a 134.5-degree arc by where x lies: within 50 px of the screen centre it spans
        // 202.75 to 337.25 degrees (straight up in screen coordinates), right of centre 157.75 to
        // 292.25, left of centre 247.75 to 382.25.
        if (Math.abs(width / 2 - x) < 50) {
            fromAngle = 225 - delta;
            toAngle = 315 + delta;
        } else if (x - width / 2 > 0) {
            fromAngle = 180 - delta;
            toAngle = 270 + delta;
        } else {//x лежит слева
            fromAngle = 270 - delta;
            toAngle = 360 + delta;
        }

        // Splits the arc into appsCount + 1 gaps so no icon sits at either end; with the centre
        // arc and 3 apps the step is 33.625 and icons land at 236.375, 270 and 303.625 degrees.
        double deltaAngle = (toAngle - fromAngle) / (double) (appsCount + 1);

        if (appsCount > 0) {
            for (int i = 0; i < appsCount; i++) {
                //меняем позицию
                LayoutParams lp = (RelativeLayout.LayoutParams) appIVs.get(i).getLayoutParams();
                double alpha = (fromAngle + (double) (i + 1) * deltaAngle) * Math.PI / (double) 180;
                // App icons sit at twice the main radius: with dist 80 and density 2 that is 320
                // px from the origin, against 160 px for the main buttons.
                lp.leftMargin = (int) (xx + dist * (double) 2 * density * Math.cos(alpha));
                lp.topMargin = (int) (yy + dist * (double) 2 * density * Math.sin(alpha));
                appIVs.get(i).startAnimation(scaleAnimation);
            }
        }

        // The main buttons use the arc without its two delta margins, 90 degrees, split into two
        // 45-degree steps; in the centre case they land at 225, 270 and 315 degrees.
        deltaAngle = (toAngle - fromAngle - 2 * delta) / (double) 2;

        for (int i = 0; i < 3; i++) {
            LayoutParams lp = (RelativeLayout.LayoutParams) mainIVs[i].getLayoutParams();
            double alpha = (fromAngle + delta + i * deltaAngle) * Math.PI / (double) 180;
            lp.leftMargin = (int) (xx + dist * (double) density * Math.cos(alpha));
            lp.topMargin = (int) (yy + dist * (double) density * Math.sin(alpha));
            // At the cap the plus button stays hidden instead of being animated back in.
            if (i == 1 && appsCount == maxCount) {
                mainIVs[i].setVisibility(View.INVISIBLE);
            } else {
                mainIVs[i].startAnimation(scaleAnimation);
            }
        }

    }

    ArrayList<String> appsPackages = new ArrayList<>();

    @Override
    public int getCount() {
        return appsCount;
    }

    private int maxCount = 5;

    @Override
    public void addApp(final String packageName) {
        // The count is raised first so the spacing below already includes the new icon.
        appsCount++;

        double deltaAngle = (toAngle - fromAngle) / (double) (appsCount + 1);

        appsPackages.add(packageName);

        final ImageView iv = new ImageView(getContext());

        iv.setOnTouchListener(onAppTouch);
        //=========ЧАСТЬ ДЛЯ ОБРАБОТКИ===================
        final PackageManager pm = getContext().getPackageManager();
        iv.setTag(packageName);
        appIVs.add(iv);

        try {
            // If the package is not installed, the icon stays empty but is still counted, laid out
            // and kept in appsPackages.
            iv.setImageDrawable(pm.getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //===============================================

        for (int i = 0; i < appsCount; i++) {
            //меняем позицию
            LayoutParams lp = new RelativeLayout.LayoutParams(widgetSize, widgetSize);
            // Every existing icon gets fresh LayoutParams here, because adding one changes the
            // spacing of all of them.
            double alpha = (fromAngle + (double) (i + 1) * deltaAngle) * Math.PI / (double) 180;
            lp.leftMargin = (int) (xx + dist * (double) 2 * density * Math.cos(alpha));
            lp.topMargin = (int) (yy + dist * (double) 2 * density * Math.sin(alpha));
            appIVs.get(i).setLayoutParams(lp);
        }

        // The new view is the last element of appIVs, so this adds it to the layout.
        addView(appIVs.get(appsCount - 1));
        iv.startAnimation(scaleAnimation);

        // addApp does not check the cap itself; it only hides the plus button once the count
        // equals maxCount.
        if (appsCount == maxCount)//удаляем plus
            plusIV.setVisibility(View.GONE);
    }

    //перепозиционирование массива при удалении элемента
    public void reposAfterDelete() {
        // Uses the same outer-arc formula as addApp, with the already lowered appsCount, so the
        // remaining icons close the gap.
        double deltaAngle = (toAngle - fromAngle) / (double) (appsCount + 1);
        for (int i = 0; i < appsCount; i++) {
            LayoutParams lp = new RelativeLayout.LayoutParams(widgetSize, widgetSize);
            double alpha = (fromAngle + (double) (i + 1) * deltaAngle) * Math.PI / (double) 180;
            lp.leftMargin = (int) (xx + dist * (double) 2 * density * Math.cos(alpha));
            lp.topMargin = (int) (yy + dist * (double) 2 * density * Math.sin(alpha));
            appIVs.get(i).setLayoutParams(lp);
        }
    }

    //удаляемая в данный момент иконка
    View deletingView = null;

    //кнопка разблокировки (скрывает виджеты)
    private OnClickListener onUnlock = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setVisibility(GONE);
        }
    };

    //кнопка добавления новых элементов
    private OnClickListener onPlus = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The plus button toggles: the first tap opens the panel, the next closes it.
            if (!isChoosing) {
                isChoosing = true;
                if (newAppsView == null) {
                    newAppsView = new ChooseApps(getContext());
                    // Created once and reused; it is linked back to this view so it can call
                    // addApp.
                    newAppsView.setFastApps(PatternWidgets.this);
                }
                v.startAnimation(scaleAnimation);
                // mainLayout has to be set through setMainLayout before the plus button is tapped.
                mainLayout.addView(newAppsView);
                newAppsView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.apps_toright));
            } else {
                closeChooseApps();
            }
        }
    };

    //событие нажатия на иконку в главном меню
    private OnTouchListener onAppTouch = new OnTouchListener() {
        // One listener serves every app icon, so firstX holds the down position of whichever icon
        // was pressed last.
        int firstX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While a deleted icon is still animating, touches on every icon are ignored.
            if (deletingView == null) {
                String packageName = (String) v.getTag();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    firstX = (int) event.getRawX();
                    v.startAnimation(scaleAnim);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int cur = (int) event.getRawX();
                    // A move of more than 25 raw pixels to the left starts deletion; rightward or
                    // smaller moves do nothing.
                    if (cur - firstX < -25) {//пользователь провел влево
                        deletingView = v;
                        for (int i = 0; i < appsPackages.size(); i++)
                            if (packageName.equals(appsPackages.get(i)))
                                appsPackages.remove(i);

                        v.startAnimation(deleteAnim);
                        // Removing the listener stops further events of this gesture, including
                        // its release, from reaching this code.
                        v.setOnTouchListener(null);
                    }
                }

                // A tap that releases without a left swipe hides the whole widget layer and hands
                // the app to fastAppClickListener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // If fastAppClickListener is null, the resulting exception is swallowed here,
                    // so the overlay still hides but nothing receives the package.
                    try {
                        setVisibility(GONE);
                        fastAppClickListener.onClick(packageName, false);
                    } catch (Exception e) {

                    }
                }
            }
            // Returning true keeps the icon receiving the move and release events of the gesture.
            return true;
        }
    };

    //анимация удаления
    private Animation.AnimationListener deleteListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A panel close animation goes to the other branch even while an icon is being
            // deleted.
            if (deletingView != null && animation != deleteNewAppsAnim) {
                // Posting moves the view-tree changes to a later turn of the UI thread, outside
                // the animation callback.
                PatternWidgets.this.post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(deletingView);
                        appsCount--;
                        appsPackages.remove((String) deletingView.getTag());

                        // Only dropping from the cap back to one below shows the plus button
                        // again, with its own appear animation.
                        if (appsCount == maxCount - 1) {
                            plusIV.setVisibility(View.VISIBLE);
                            plusIV.startAnimation(AnimationUtils.loadAnimation(getContext(),
                                    R.anim.app_up));
                        }
                        if (newAppsView != null)
                            newAppsView.addApp((String) deletingView.getTag());

                        appIVs.remove(deletingView);
                        deletingView = null;

                        // The outer arc is re-spaced first, and the shortened package list is then
                        // saved as the new favourites.
                        reposAfterDelete();
                        SharedPrefsAPI.setFastApps(appsPackages);
                    }
                });
            } else {
                if (newAppsView != null) {
                    PatternWidgets.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // The panel is removed from mainLayout only if it is still attached,
                            // and the flags are reset so the plus button can open it again.
                            if (newAppsView.getParent() != null) mainLayout.removeView(newAppsView);

                            isChoosing = false;
                            isDeleting = false;
                        }
                    });
                }
            }
        }
    };


    /**
     * The base radius in dp: main buttons sit at dist times density from the origin, app icons at
     * twice that.
     */
    int dist = 80;
    private ImageView toPhinetIV;
}
