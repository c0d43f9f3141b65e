package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.locks.LockListener;
import ru.elvodex.lockfree.locks.PinLock;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * Экран выбора пин-кода.
 */

public class PinLockChooseActivity extends Activity {


    private Button rechooseBtn;
    private Button nextBtn;
    private PinLock pinLock;

    boolean inPin = false;

    /**
     * The first pin entry. Prefs get it only once the repeat matches, so leaving the screen or a
     * wrong repeat keeps the stored pin as it was.
     */
    long candidate;



    /**
     * Слушает лок при повторном вводе пина для проверки.
     */
    LockListener checkPinListener = new LockListener() {
        // Compares with the candidate recPinListener kept; prefs are written only on a match.
        @Override
        public void onLock(boolean result, long selectorId, int selectorX, int selectorY) {

            final TextView tw = (TextView) findViewById(R.id.infoTV);
            final long pin = selectorId;
            if (pin == candidate) {
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.pin_set));
                SharedPrefsAPI.setPin(pin);
                rechooseBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
                pinLock.setEnabled(false);
                // View and listeners both stay off until Rechoose restores them.
                pinLock.disableListeners();

            } else {
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.not_right_write_pin_again));
                 /* Его нужно именно перересовать */
                pinLock.refresh();
            }
            // Reset on both branches, so a wrong repeat restarts with a new first pin.
            pinLock.setListener(recPinListener, -1);
        }
    };

    /**
     * Слушает нажатие на кнопу перевыбора.
     * Перекрашивает то что надо.
     */
    View.OnClickListener rechooseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            rechooseBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);


            final TextView tw = (TextView) findViewById(R.id.infoTV);
            tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.write_pint));
            // The first-entry handler was already set when the confirmation finished, so restoring
            // listeners and the view restarts the choice.
            pinLock.enableListeners();
            pinLock.setEnabled(true);

        }
    };


    /**
     * Слушает нажатие на программную кнопку Далее
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Next is shown only after a confirmed match, so the mode is saved only for a
            // confirmed pin. This screen writes 2, the pattern screen writes 1.
            SharedPrefsAPI.setLockMode(2);
            PinLockChooseActivity.this.setResult(RESULT_OK);
            PinLockChooseActivity.this.finish();
        }
    };



    LockListener recPinListener = new LockListener() {
        @Override
        public void onLock(boolean result, long selectorId, int selectorX, int selectorY) {

            // Every entry is accepted: result is not checked, the value is kept as the candidate
            // and the lock is switched to confirmation.
            final TextView tw = (TextView) findViewById(R.id.infoTV);
            tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.repeat_pin));

            candidate = selectorId;
            pinLock.setListener(checkPinListener, selectorId);
            pinLock.refresh();
        }
    };
    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.pin_choose);

        rechooseBtn = (Button) findViewById(R.id.rechoosePatternBtn);
        rechooseBtn.setOnClickListener(rechooseListener);

        nextBtn = (Button) findViewById(R.id.nextPatternBtn);
        nextBtn.setOnClickListener(nextListener);

        pinLock = (PinLock) findViewById(R.id.pinLock);
        // The handler is set before listeners are enabled, so the first entry already reaches it.
        pinLock.setListener(recPinListener, -1);
        pinLock.enableListeners();
    }
    @Override
    public void onStart()
    {
      super.onStart();
      // Opened here and closed in onStop, one session per visible period.
      FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
   @Override
    public void onStop()
    {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }

}
