/*
 * Keeps a usage ranking of packages, stored as a JSON array in the private preferences file "top"
 * under the key "appsTop". updateTop loads the list with getApps, adjusts ratings from the stats
 * pairs, sorts them and writes the result back with saveApps. Ratings reward packages whose id
 * changed and decay all the others.
 */
package ru.elvodex.lockfree.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.ui.SwipeApp;

public class AppTop {
    private static final String APPS_TOP = "top";

    /**
     * compareTo subtracts its own rating from the other's, so sorting puts the highest rating
     * first. Ratings stay within 0 to 30, so the subtraction cannot overflow.
     */
    private static class RatedApp implements Comparable<RatedApp> {
        public int rating = 0;
        public int lastID = 0;
        public String pack = "";

        @Override
        public int compareTo(RatedApp ratedApp) {
            return ratedApp.rating - this.rating;
        }
    }

    /**
     * Each pair holds a package name and an id. A known package's rating changes only when its id
     * differs from the stored lastID.
     */
    public void updateTop(ArrayList<Pair<String, Integer>> statsList) {
        ArrayList<RatedApp> topApps = getApps();
        for (int i = 0; i < statsList.size(); i++) {
            boolean contain = false;
            for (int j = 0; j < topApps.size(); j++) {
                if (topApps.get(j).pack.equals(statsList.get(i).first)) {
                    // second is an Integer that is unboxed here, so ids are compared by value.
                    if (topApps.get(j).lastID != statsList.get(i).second) {
                        topApps.get(j).lastID = statsList.get(i).second;
                        // Example: A has rating 4 and id 7, B has rating 1. The pair (A, 8) raises
                        // A to 6 and lowers B to 0, the floor.
                        topApps.get(j).rating = Math.min(30, topApps.get(j).rating + 2);
                        for (int k = 0; k < topApps.size(); k++) {
                            if (!topApps.get(k).pack.equals(statsList.get(i).first)) {
                                topApps.get(k).rating = Math.max(0, topApps.get(k).rating - 1);
                            }

                        }
                    }
                    contain = true;
                    break;
                }
            }
            // An unseen package starts at rating 2 and does not lower the others.
            if (!contain) {
                RatedApp ra = new RatedApp();
                ra.lastID = statsList.get(i).second;
                ra.pack = statsList.get(i).first;
                ra.rating = 2;
                topApps.add(ra);
            }
        }
        Collections.sort(topApps);
        saveApps(topApps);
    }

    public static void saveApps(ArrayList<RatedApp> apps) {
        final SharedPreferences preferences = SwipeApp.getAppContext().getSharedPreferences(APPS_TOP, Context.MODE_PRIVATE);
        try {
            JSONArray outer = new JSONArray();
            for (int i = 0; i < apps.size(); i++) {
                JSONObject inner = new JSONObject();
                inner.put("lastID", apps.get(i).lastID);
                inner.put("pack", apps.get(i).pack);
                inner.put("rating", apps.get(i).rating);
                outer.put(inner);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("appsTop", outer.toString());
            // commit writes to storage synchronously before returning.
            editor.commit();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public static ArrayList<RatedApp> getApps() {
        final SharedPreferences preferences = SwipeApp.getAppContext().getSharedPreferences(APPS_TOP, Context.MODE_PRIVATE);
        // With nothing stored, the default "[]" yields an empty list.
        String json_arr = preferences.getString("appsTop", "[]");

        ArrayList<RatedApp> ret = null;
        try {
            ret = new ArrayList<RatedApp>();
            JSONArray arr = new JSONArray(json_arr);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonApp = arr.getJSONObject(i);
                RatedApp app = new RatedApp();
                app.lastID = jsonApp.getInt("lastID");
                app.pack = jsonApp.getString("pack");
                app.rating = jsonApp.getInt("rating");
                ret.add(app);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }
        return ret;
    }
}
