/*
 * Shows a list of social networks as toggle rows and keeps their on/off state in SharedPrefsAPI.
 * onCreateView builds one row per entry of Constants.SOCIALS, placed by Constants.SOCIALS_QUEUE,
 * and only the first two rows react to taps: key 1 starts InstAuthActivity and the other key
 * starts a VK login through the static sdkListener. Turning a row off writes the change straight
 * to prefs. Each onResume calls fakeResume, which rereads the chosen ids and rechecks the boxes,
 * so choices stored while another activity was in front show up when the fragment returns.
 */
package ru.elvodex.lockfree.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.util.Constants;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class SocialsFragment extends Fragment {

    /**
     * Checkboxes keyed by social id, filled in onCreateView; loginVK looks up id 2 here to tick
     * the VK box.
     */
    private HashMap<Integer, CheckBox> boxes = new HashMap<Integer, CheckBox>();
    /**
     * Row models indexed by display position, rebuilt by both onCreateView and fakeResume.
     */
    private ArrayList<CategoryItem> catContent;

    private View prefsView;

    /**
     * Static, so one listener serves every VKSdk.initialize call from loginVK; a captcha request
     * shows the SDK dialog, an expired token starts a fresh authorize with FakeVKActivity's scope,
     * and the other callbacks do nothing.
     */
    private static final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(FakeVKActivity.sMyScope, false, false);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        fakeResume();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        prefsView = inflater.inflate(R.layout.categories, null);


        ArrayList<Pair<Integer, String>> socials = Constants.SOCIALS;
        TreeMap<Integer, Integer> imgs = Constants.SOCIALS_IMG;

        ArrayList<Integer> choosed = SharedPrefsAPI.getChoosedSocials();

        // Filled with nulls first so that set() below can put each item at its queue position
        // whatever the order of SOCIALS.
        catContent = new ArrayList<CategoryItem>();

        for (int i = 0; i < socials.size(); i++) {
            catContent.add(null);
        }

        for (int j = 0; j < socials.size(); j++) {
            CategoryItem ci = new CategoryItem();

            Pair<Integer, String> social = socials.get(j);
            ci.name = social.second;
            // An entry is selected when its id appears anywhere in the stored list; duplicates in
            // that list change nothing.
            for (int i = 0; i < choosed.size(); i++) {
                if (social.first.equals(choosed.get(i))) {
                    ci.selected = true;
                }
            }
            ci.id = social.first;
            ci.img = imgs.get(social.first);

            // The slot comes from SOCIALS_QUEUE, so every id in SOCIALS must appear there, or
            // indexOf gives -1 and set() throws. For example, if SOCIALS lists ids 2 then 1 and
            // the queue is [1, 2], the item for id 1 lands in row 0.
            catContent.set(Constants.SOCIALS_QUEUE.indexOf(social.first), ci);
        }

        LinearLayout ll = (LinearLayout) prefsView.findViewById(R.id.categoriesView);

        for (int i = 0; i < catContent.size(); i++) {
            View rowView = inflater.inflate(R.layout.cat_elem, null);
            CategoryItem ci = catContent.get(i);

            ImageView iv = (ImageView) rowView.findViewById(R.id.categoryImage);
            iv.setImageResource(ci.img);

            TextView tv = (TextView) rowView.findViewById(R.id.categoryTV);
            tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueCyrLight.otf"));
            tv.setText(ci.name);

            // The box is display-only: it is made unclickable and stored as the row's tag, so the
            // whole row takes the tap and reaches the box through getTag.
            final CheckBox tb = (CheckBox) rowView.findViewById(R.id.categoryToggle);
            boxes.put(ci.id, tb);
            // The tag is the image resource, which the click handler maps back to a social id by
            // scanning SOCIALS_IMG; this relies on each social having its own image.
            tb.setTag(ci.img);
            tb.setChecked(ci.selected);
            tb.setClickable(false);

            rowView.setTag(tb);

            // Rows from index 2 on get the alternate drawable and no click listener, so only the
            // first two positions can be toggled.
            if (i > 1) {
                tb.setButtonDrawable(R.drawable.checked_false_btn2);
                rowView.setClickable(false);
            } else {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox clickedBox = (CheckBox) view.getTag();

                        // Finds the id whose image matches the clicked box's tag; key 1 goes to
                        // the Instagram branch and any other matching key to the VK branch.
                        for (Integer key : Constants.SOCIALS_IMG.keySet()) {
                            if (Constants.SOCIALS_IMG.get(key).equals(clickedBox.getTag())) {

                                if (key.equals(1)) {
                                    // Turning on does not tick the box here; fakeResume rereads
                                    // the stored choices when the fragment resumes.
                                    if (!clickedBox.isChecked()) {
                                        Intent intent = new Intent(getActivity(), InstAuthActivity.class);
                                        getActivity().startActivityForResult(intent, MainActivity.INSTAGRAM_AUTH);
                                    } else {
                                        clickedBox.setChecked(false);
                                        SharedPrefsAPI.setChoosedSocial(1, false);

                                        // When the last chosen social is switched off, the overall
                                        // flag is cleared as well.
                                        if (SharedPrefsAPI.getChoosedSocials().size() == 0) {
                                            SharedPrefsAPI.setChoosedSocial(false);
                                        }

                                        HashMap<String, String> hm = new HashMap<String, String>();
                                        hm.put("Action", "Off");
                                        FlurryAgent.logEvent("Login to Instagram", hm);
                                    }
                                } else {
                                    if (!clickedBox.isChecked()) {
                                        loginVK();
                                    } else {
                                        clickedBox.setChecked(false);
                                        SharedPrefsAPI.setChoosedSocial(2, false);

                                        if (SharedPrefsAPI.getChoosedSocials().size() == 0) {
                                            SharedPrefsAPI.setChoosedSocial(false);
                                        }

                                        HashMap<String, String> hm = new HashMap<String, String>();
                                        hm.put("Action", "Off");
                                        FlurryAgent.logEvent("Login to VKontakte", hm);
                                    }
                                }
                            }
                        }
                    }
                });
            }

            ll.addView(rowView);
        }

        // The shared layout's save button is hidden because each toggle writes to prefs at once.
        Button b = (Button) prefsView.findViewById(R.id.saveCatsBtn);
        b.setVisibility(View.GONE);

        return prefsView;

    }

    /**
     * If wakeUpSession restores a stored VK session, this logs an On event, stores id 2 and the
     * overall flag as chosen and ticks the VK box. Otherwise it starts VK authorization with
     * FakeVKActivity's scope and leaves the box unchecked.
     */
    private void loginVK() {
        VKUIHelper.onCreate(getActivity());
        VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");

        VKSdk.wakeUpSession();

        if (VKSdk.wakeUpSession()) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("Action", "On");
            FlurryAgent.logEvent("Login to VKontakte", hm);

            SharedPrefsAPI.setChoosedSocial(2, true);
            SharedPrefsAPI.setChoosedSocial(true);

            boxes.get(2).setChecked(true);
        } else {
            VKSdk.authorize(FakeVKActivity.sMyScope, false, false);
        }
    }

    /**
     * Resyncs the checkboxes with the stored choices without rebuilding rows, so only the selected
     * flag of each item is filled in. It relies on the layout children being in the same queue
     * order as catContent, as onCreateView added them, and on prefsView already existing, which
     * holds because onResume runs after onCreateView.
     */
    public void fakeResume() {
        ArrayList<Pair<Integer, String>> socials = Constants.SOCIALS;

        ArrayList<Integer> choosed = SharedPrefsAPI.getChoosedSocials();

        catContent = new ArrayList<CategoryItem>();

        for (int i = 0; i < socials.size(); i++) {
            catContent.add(null);
        }

        for (int j = 0; j < socials.size(); j++) {
            CategoryItem ci = new CategoryItem();

            Pair<Integer, String> social = socials.get(j);

            for (int i = 0; i < choosed.size(); i++) {
                if (social.first.equals(choosed.get(i))) {
                    ci.selected = true;
                }
            }

            catContent.set(Constants.SOCIALS_QUEUE.indexOf(social.first), ci);
        }

        LinearLayout ll = (LinearLayout) prefsView.findViewById(R.id.categoriesView);

        for (int i = 0; i < ll.getChildCount(); i++) {
            View rowView = ll.getChildAt(i);
            CategoryItem ci = catContent.get(i);

            CheckBox tb = (CheckBox) rowView.findViewById(R.id.categoryToggle);
            tb.setChecked(ci.selected);
        }
    }
}
