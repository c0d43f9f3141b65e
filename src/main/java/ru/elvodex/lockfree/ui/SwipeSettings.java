/*
 * Lets the user pick what a downward swipe does: plain unlock, the call log, or opening one of the
 * installed apps. onCreate fills a ListView with two special keys followed by the package names of
 * launchable apps, and AppAdapter turns each key into an icon-and-label row. Tapping a row goes
 * through onAppClick, which stores the key with SharedPrefsAPI.setUnlockApp and rewrites the title
 * as TEXT_1 plus the choice. The save button only closes the screen, since each tap is stored at
 * once.
 */
package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class SwipeSettings extends Activity {

    private TextView appsTitle;
    private static final String TEXT_1 = "Действие при проведении вниз: ";
    /**
     * The title is always sideText plus appText; both are fields so onAppClick can replace the app
     * part alone.
     */
    private String sideText = "";
    private String appText = "";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.swipe_choose);

        SharedPrefsAPI.firstDownUnlock();

        ListView listView = (ListView) findViewById(R.id.appsView);
        ArrayList<String> appsList = new ArrayList<String>();

        PackageManager pm = SwipeApp.getAppContext().getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // Only packages with a launch intent are listed, so packages without a launcher entry
            // are left out.
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) appsList.add(packageInfo.packageName);
        }

        sideText = TEXT_1;

        // Inserting at index 0 twice puts justUnlock first and journal second, ahead of all apps.
        appsList.add(0, "journal");
        appsList.add(0, "justUnlock");

        AppAdapter adapter = new AppAdapter(this, R.layout.app_item, appsList);

        listView.setDivider(new ColorDrawable(0xff666666));
        listView.setDividerHeight(2);

        listView.setAdapter(adapter);

        appsTitle = (TextView) findViewById(R.id.appsTitle);

        // Builds the first title from the stored choice; if the stored package is not installed,
        // getApplicationInfo throws, appText stays empty and the title shows TEXT_1 alone.
        if (SharedPrefsAPI.getUnlockApp().equals("justUnlock")) {
            appText = "просто разблокировать";
        } else if (SharedPrefsAPI.getUnlockApp().equals("journal")) {
            appText = "журнал вызовов";
        } else {
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(SharedPrefsAPI.getUnlockApp(), 0);
                appText = "открыть " + appInfo.loadLabel(pm);
            } catch (Exception e) {
            }
        }
        appsTitle.setText(sideText + appText);

        Button b = (Button) findViewById(R.id.saveSwipeBtn);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SwipeSettings.this.finish();
            }
        });
    }

    /**
     * Reads the key from the row's ViewHolder, which getView rewrites on every bind, so a recycled
     * row reports the package it now shows. Special keys use their label as is, while apps get the
     * open prefix, matching how onCreate builds the title.
     */
    public View.OnClickListener onAppClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String pack = ((ViewHolder) v.getTag()).app;

            SharedPrefsAPI.setUnlockApp(pack);

            String name = ((ViewHolder) v.getTag()).tv.getText().toString();
            if (pack.equals("justUnlock") || pack.equals("journal")) {
                appText = name;
            } else {
                appText = "открыть " + name;
            }

            appsTitle.setText(sideText + appText);
        }
    };

    private class AppAdapter extends ArrayAdapter<String> {

        public AppAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            String packageName = getItem(position);

            PackageManager pm = getContext().getPackageManager();

            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ApplicationInfo appInfo;

            // Reuses convertView and its holder when given; icon, label and app key are all reset
            // below for the current position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.app_item, null);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.appIcon);
                holder.tv = (TextView) convertView.findViewById(R.id.appLabel);
                holder.app = packageName;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setBackgroundColor(Color.TRANSPARENT);

            try {

                if (packageName.equals("justUnlock")) {
                    holder.iv.setImageDrawable(null);
                    holder.tv.setText("просто разблокировать");
                    holder.app = "justUnlock";
                } else if (packageName.equals("journal")) {
                    holder.iv.setImageDrawable(null);
                    holder.tv.setText("журнал вызовов");
                    holder.app = "journal";
                } else {
                    // A package removed since the list was built throws NameNotFoundException,
                    // which is printed, and the row is returned without its content being updated.
                    appInfo = pm.getApplicationInfo(packageName, 0);
                    holder.iv.setImageDrawable(appInfo.loadIcon(pm));
                    holder.tv.setText(appInfo.loadLabel(pm));
                    holder.app = packageName;
                }

                convertView.setOnClickListener(onAppClick);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Caches a row's views and the key it currently stands for.
     */
    private class ViewHolder {
        ImageView iv;
        TextView tv;
        String app;
    }

}
