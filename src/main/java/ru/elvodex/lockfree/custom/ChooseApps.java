/*
 * Shows a scrollable list of installed apps that have a launch intent, leaving out those already
 * saved as fast apps. Tapping a row hands its package to the IWidgets set through setFastApps and
 * drops the row, as long as that receiver holds fewer than five apps. addApp puts a package back
 * near its original place using the positions map filled during setup. The adapter builds each row
 * in code and reuses rows through a ViewHolder kept in the row's tag.
 */
package ru.elvodex.lockfree.custom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ui.SwipeApp;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class ChooseApps extends LinearLayout {

    View deletingView = null;

    int unlockSize = 0;

    /**
     * Pixels per dp; stays 0 unless a constructor passes it, and in that case initButtons reads it
     * from the display metrics.
     */
    float density = 0;

    ListView listView;
    ArrayList <String> appsList;

    Animation deleteAnim;
    Animation scaleAnim;

    AppAdapter adapter;

    /**
     * Index of each launchable package in PackageManager's order, fast apps included, used to
     * choose where addApp reinserts a package.
     */
    HashMap<String, Integer> positions = new HashMap<>();

    public ChooseApps(Context context) {
        super(context, null);
        initButtons();
    }


    public ChooseApps(Context context, float density) {
        super(context, null);
        this.density = density;
        initButtons();
    }

    public ChooseApps(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons();
    }

    /**
     * Changes the list's existing layout params in place instead of setting new ones.
     */
    public void setMarginTop(int margin) {
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
        listParams.topMargin = margin;
    }

    private void initButtons() {

        // Must run before any size below is computed, since every size is multiplied by density.
        if (density == 0) {
            density = getContext().getResources().getDisplayMetrics().density;
        }

        setBackgroundColor(getResources().getColor(R.color.transparent));

        unlockSize = (int) (60 * density);

        LayoutParams listParams = new LayoutParams((int)(200 * density), LayoutParams.MATCH_PARENT);
        listView = new ListView(getContext());
        listView.setLayoutParams(listParams);
        addView(listView);

        appsList = new ArrayList<>();

        int i = 0;

        PackageManager manager = SwipeApp.getAppContext().getPackageManager();
        List<ApplicationInfo> packages =
                manager.getInstalledApplications(PackageManager.GET_META_DATA);

        String [] used = SharedPrefsAPI.getFastApps();

        for (ApplicationInfo packageInfo : packages) {
            // Only packages with a launcher intent are considered, so services and libraries never
            // appear.
            if (manager.getLaunchIntentForPackage(packageInfo.packageName) != null) {

                // Skip apps that are already among the fast apps
                {
                    boolean isFastApp = false;

                    for (int j = 0; j < used.length; j++) {
                        if (used[j].equals(packageInfo.packageName)) {
                            isFastApp = true;
                        }
                    }

                    if (!isFastApp) {
                        appsList.add(packageInfo.packageName);
                    }
                }

                // Recorded even for skipped fast apps, so the indices match positions in the full
                // launchable list rather than in appsList.
                positions.put(packageInfo.packageName, i);
                i++;

            }
        }

        // The adapter is backed by appsList itself, so adapter.remove and direct changes to
        // appsList affect the same rows.
        adapter = new AppAdapter(getContext(), R.layout.app_item, appsList);

        listView.setDivider(new ColorDrawable(0xff666666));
        listView.setDividerHeight(2);

        listView.setAdapter(adapter);

    }

    public void setFastApps(IWidgets fastApps) {
        this.fastApps = fastApps;
    }

    IWidgets fastApps;

    View.OnClickListener onAppClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The package comes from the row's holder, which getView updates on every bind.
            String packageName = ((ViewHolder)v.getTag()).app;

            // Caps the receiver at five apps; taps on a full receiver do nothing.
            if (fastApps.getCount() < 5) {
                fastApps.addApp(packageName);
                adapter.remove(packageName);
            }

        }
    };

    private class ViewHolder {
        ImageView iv;
        TextView tv;
        String app;
    }

    /**
     * Reinserts a package removed earlier. Math.min clamps the stored index to the current row
     * count, e.g. index 40 with 30 rows appends at 30. An unknown package gives a null index whose
     * unboxing throws, and the catch leaves the list unchanged.
     */
    public void addApp(String packageName) {
        try {
            int position = Math.min(adapter.getCount(), positions.get(packageName));

            appsList.add(position, packageName);
            // Needed because the insert went into the backing list directly, not through the
            // adapter.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    private class AppAdapter extends ArrayAdapter<String> {

        public AppAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        private View createView() {
            RelativeLayout rl = new RelativeLayout(getContext());
            // Stops the icon and label from taking focus, so the whole row receives the click.
            rl.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int) (200 * density), (int)(60 * density));
            int roundAll = (int) (10 * density);
            rl.setPadding(roundAll, roundAll, roundAll, roundAll);
            rl.setBackgroundResource(R.color.transblack);

            rl.setLayoutParams(lp);

            ImageView iv = new ImageView(getContext());
            RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams((int)(40 * density), (int)(40 * density));
            iv.setLayoutParams(ilp);
            // The id lets the label be placed to the right of the icon below; getView also relies
            // on the icon being child 0 and the label child 1.
            iv.setId(1);
            rl.addView(iv);

            TextView tv = new TextView(getContext());

            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tlp.addRule(RelativeLayout.RIGHT_OF, 1);
            tv.setLayoutParams(tlp);
            tv.setGravity(Gravity.CENTER);
            rl.addView(tv);

            return rl;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String packageName = getItem(position);

            PackageManager pm = getContext().getPackageManager();

            ViewHolder holder;

            if (convertView == null) {
                convertView = createView();

                holder = new ViewHolder();
                holder.iv = (ImageView) ((RelativeLayout)convertView).getChildAt(0);
                holder.tv = (TextView) ((RelativeLayout)convertView).getChildAt(1);
                holder.app = packageName;

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder)convertView.getTag();
            }


            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                holder.iv.setImageDrawable(ai.loadIcon(pm));
                holder.tv.setText(ai.loadLabel(pm));
                // Set again on every bind because a recycled row may have shown another package.
                holder.app = packageName;

                convertView.setOnClickListener(onAppClick);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
