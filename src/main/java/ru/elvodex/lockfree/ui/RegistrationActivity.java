/*
 * Collects an age and a sex, stores them in ProfileInfo with a birthday worked out from the age,
 * then looks up the device's country and city and signs up with the server before opening the
 * tutorial. A tap on the signup button validates the input and shows a progress dialog. When
 * online it asks Locator for an address; when offline it calls locatorCallback with null straight
 * away. Either way the callback fills ProfileInfo's location and starts RegistrationTask, which
 * calls ServerAPI.signUp off the UI thread and then moves on to TutorialActivity, with
 * regInProgress keeping the tap handler to one registration at a time.
 */
package ru.elvodex.lockfree.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.custom.BlackAlertDialog;
import ru.elvodex.lockfree.service.LockService;
import ru.elvodex.lockfree.util.AnalyticsAPI;
import ru.elvodex.lockfree.util.L;
import ru.elvodex.lockfree.util.Locator;
import ru.elvodex.lockfree.util.ServerAPI;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

public class RegistrationActivity extends FragmentActivity {

    /**
     * Set when a tap starts validation and cleared on every validation failure and in
     * RegistrationTask.onPostExecute; while it is true, further signup taps do nothing.
     */
    private boolean regInProgress = false;
    /**
     * Created just before the location lookup starts, which in the path shown is before
     * RegistrationTask can run and dismiss it.
     */
    private ProgressDialog progress;
    /**
     * Holds the age in whole years, not a date; the signup handler reads it as digits only.
     */
    private EditText birthdateET;
    /**
     * Sets both location fields to "Unknown" first, so a null address or a missing country leaves
     * them that way. The city is kept only when a country was found. Either failure is reported to
     * analytics, and the registration task is started in every case.
     */
    Locator.LocatorCallback locatorCallback = new Locator.LocatorCallback() {
        @Override
        public void onGetAddress(Address mAddress) {
            ProfileInfo.cityName = "Unknown";
            ProfileInfo.countryName = "Unknown";
            if (mAddress != null) {
                String country = mAddress.getCountryName();
                String city = mAddress.getLocality();
                if (country != null) {
                    ProfileInfo.countryName = country;
                    if (city != null) {
                        ProfileInfo.cityName = city;
                    }
                } else {
                    AnalyticsAPI.sendFail("Get location", "Country  Unknown on Registration");
                }
            } else {
                L.d("myLogs", "address null");
                AnalyticsAPI.sendFail("Get location", "Country  Unknown on Registration");
            }
            new RegistrationTask().execute();
        }
    };
    /**
     * Parts of ProfileInfo.birthday; year is overwritten from the entered age on signup, while
     * month and day stay "01" unless the date picker sets them.
     */
    private String year = "1992";
    private String month = "01";
    private String day = "01";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPrefsAPI.setOpenRegistration(true);
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is set, so this precedes
        // setContentView; the custom title layout can only be applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.reg_form);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        final Button signupBtn = (Button) findViewById(R.id.signupBtn);

        birthdateET = (EditText) findViewById(R.id.birthdate_et);

        birthdateET.setTypeface(Typeface.createFromAsset(getAssets(),
                "HelveticaNeueLight.ttf"));
        birthdateET.requestFocus();

        RadioButton rb = (RadioButton) findViewById(R.id.radioMale);
        // Male starts checked, so the choose-sex error below is reached only if neither button
        // ends up checked.
        rb.setChecked(true);
        RadioButton rbf = (RadioButton) findViewById(R.id.radioFemale);
        rb.setTypeface(Typeface.createFromAsset(getAssets(),
                "HelveticaNeueLight.ttf"));
        rbf.setTypeface(Typeface.createFromAsset(getAssets(),
                "HelveticaNeueLight.ttf"));

        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!regInProgress) {
                    regInProgress = true;
                    AnalyticsAPI.sendEvent("Registration", "Try Registration", null, null);
                    FlurryAgent.logEvent("Try registration");
                    // check input data
                    String birthdate = birthdateET.getText().toString();
                    // Checks run in order: empty, non-digits, then three or more digits. For
                    // example "7" and "45" pass, while "", "4a" and "120" each show a message and
                    // release the guard.
                    if (birthdate.equals("")) {
                        BlackAlertDialog.alertError(
                                SwipeApp.getAppContext().getResources().getString(R.string.enter_age), RegistrationActivity.this);
                        regInProgress = false;
                    } else if (!birthdate.matches("[0-9]+")) {
                        BlackAlertDialog.alertError(
                                SwipeApp.getAppContext().getResources().getString(R.string.enter_number_in_field_for_age), RegistrationActivity.this);
                        regInProgress = false;
                    } else if (birthdate.length() >= 3) {
                        BlackAlertDialog.alertError(
                                SwipeApp.getAppContext().getResources().getString(R.string.enter_please_normal_age), RegistrationActivity.this);
                        regInProgress = false;
                    } else {
                        Calendar c = Calendar.getInstance();
                        int age = Integer.valueOf(birthdate);
                        // After the length check the value is at most 99, so this mainly rejects 0
                        // to 3.
                        if (age < 4 || age > 99) {
                            BlackAlertDialog.alertError(
                                    SwipeApp.getAppContext().getResources().getString(R.string.enter_please_normal_age), RegistrationActivity.this);
                            regInProgress = false;
                        } else {
                            // The birth year is the current year minus the age, joined with the
                            // stored month and day; age 30 gives a year 30 below the current one,
                            // followed by -01-01 by default.
                            year = String.valueOf(c.get(Calendar.YEAR) - age);
                            ProfileInfo.birthday = year + "-" + month + "-" + day;
                            RadioButton rb = (RadioButton) findViewById(R.id.radioMale);
                            RadioButton rbf = (RadioButton) findViewById(R.id.radioFemale);
                            if (rb.isChecked()) {
                                ProfileInfo.sex = "M";
                                FlurryAgent.setGender((byte) 1);
                            } else if (rbf.isChecked()) {
                                ProfileInfo.sex = "F";
                                FlurryAgent.setGender((byte) 0);
                            } else {
                                BlackAlertDialog.alertError(
                                        SwipeApp.getAppContext().getResources().getString(R.string.choose_sex), RegistrationActivity.this);
                                regInProgress = false;
                                return;
                            }
                            FlurryAgent.setAge(age);

                            progress = new ProgressDialog(RegistrationActivity.this);
                            progress.setMessage(SwipeApp.getAppContext().getResources().getString(R.string.loading));
                            progress.show();

                            // Offline, the lookup is skipped and the callback runs synchronously
                            // with null, so the location becomes Unknown and the task starts at
                            // once.
                            if (ServerAPI.isOnline()) {
                                // call locator, when it ends, starts RegistrationTask
                                Locator locator = new Locator();
                                locator.findAddress(locatorCallback);
                            } else {
                                locatorCallback.onGetAddress(null);
                            }

                        }
                    }
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog id 1 is handled here; any other id falls back to the base class.
        if (id == 1) {
            return new DatePickerDialog(this, myCallBack, 2000, 1, 1);
        }
        return super.onCreateDialog(id);
    }

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            RegistrationActivity.this.year = String.valueOf(year);
            RegistrationActivity.this.month = String.valueOf(monthOfYear + 1);
            RegistrationActivity.this.day = String.valueOf(dayOfMonth);
            if (RegistrationActivity.this.month.length() == 1) {
                RegistrationActivity.this.month = "0" + RegistrationActivity.this.month;
            }
            if (RegistrationActivity.this.day.length() == 1) {
                RegistrationActivity.this.day = "0" + RegistrationActivity.this.day;
            }
            birthdateET.setText(day + "." + month + "." + year);
        }
    };

    /**
     * Runs the signup request off the UI thread and continues the flow back on it.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return ServerAPI.signUp(null);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread whatever signUp returned: the result is not inspected, the
            // guard is released, and the flow continues to the tutorial. This activity then
            // finishes, so back does not return to it.
            regInProgress = false;
            startService(new Intent(SwipeApp.getAppContext(), LockService.class));
            Images.prepare();
            // Checked first so that a dialog no longer showing is not dismissed again.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Intent intent = new Intent(RegistrationActivity.this, TutorialActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        // Opens the analytics sessions that onStop closes, and logs an open each time the screen
        // becomes visible, not only when it is first created.
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        EasyTracker.getInstance(SwipeApp.getAppContext()).activityStart(this);
        AnalyticsAPI.sendEvent("Registration", "Open registration", null, null);
        FlurryAgent.logEvent("Open registration");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(SwipeApp.getAppContext()).activityStop(this);
        FlurryAgent.onEndSession(this);
    }
}
