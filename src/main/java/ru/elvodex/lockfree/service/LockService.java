/*
 * Registers a screen-off receiver on the application context in onCreate and unregisters it in
 * onDestroy. The lock screen therefore appears on each screen-off while the service is started.
 * The service cannot be bound.
 */
package ru.elvodex.lockfree.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import ru.elvodex.lockfree.ui.LockPagerView;

/**
 * While it runs, each time the screen goes off the lock screen is shown.
 */
public class LockService extends Service {

    /**
     * Shows the lock screen unless it is already attached: still in the window, or taken away
     * for a call, which puts it back itself.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LockPagerView lockScreen = LockPagerView.getInstance();
            // The parent check ensures the same view is never added to the window twice.
            if (lockScreen.getParent() == null && !lockScreen.talking) {
                lockScreen.attachToWindowManager();
                lockScreen.onResume();
                lockScreen.startFakeActivity();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        getApplicationContext().registerReceiver(screenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only through startService; binding gives no interface.
        return null;
    }
}
