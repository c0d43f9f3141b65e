package ru.elvodex.lockfree.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.elvodex.lockfree.R;
import ru.elvodex.lockfree.locks.LockListener;
import ru.elvodex.lockfree.locks.PatternLock;
import ru.elvodex.lockfree.locks.PinLock;
import ru.elvodex.lockfree.util.SharedPrefsAPI;

/**
 * Экран выбора графического ключа.
 * Сначала записывается графический ключ, затем пин-код для восстановления.
 */

public class PatternLockChooseActivity extends Activity {

    private PatternLock patternLock;
    private Button rechooseBtn;
    private Button nextBtn;
    private PinLock pinLock;

    /**
     * Selects which stage the shared Rechoose and Next buttons act on: false while choosing the
     * pattern, true once Next has switched to the pin. It is never set back to false.
     */
    boolean inPin = false;

    /**
     * The first entry of the pattern or pin being chosen. Prefs get it only once the repeat
     * matches, so leaving the screen or a wrong repeat keeps the stored lock as it was.
     */
    long candidate;

    /**
     * Имплементирует интерфейс обработчика действий
     * Вызывается при повторном вводе графического ключа для проверки.
     */
    LockListener checkLockListener = new LockListener() {
        // Only selectorId is compared, against the candidate recLockListener kept. Prefs are
        // written only once this matches.
        @Override
        public void onLock(boolean result, long selectorId, int selectorX, int selectorY) {

            TextView tw = (TextView) findViewById(R.id.infoTV);
            long pattern = selectorId;

            if (pattern == candidate) {
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.pattern_set));
                SharedPrefsAPI.setPattern(pattern);
                rechooseBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
                patternLock.setEnabled(false);
            } else {
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.not_right_write_pattern_again));
            }
            // Re-armed on both branches. After a mismatch the next entry counts as a new first
            // entry, not another confirmation try. After a match, Rechoose also starts from
            // scratch.
            patternLock.setListener(recLockListener, -1);
        }
    };

    /**
     * Аналог checkLockListener для пин-кода. Слушает лок при выборе пина.
     */
    LockListener checkPinListener = new LockListener() {
        @Override
        public void onLock(boolean result, long selectorId, int selectorX, int selectorY) {

            TextView tw = (TextView) findViewById(R.id.infoTV);
            long pin = selectorId;
            if (pin == candidate) {
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.pin_set));
                SharedPrefsAPI.setPin(pin);
                rechooseBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
                pinLock.setEnabled(false);
                // Both the view and its listeners are switched off; Rechoose restores both.
                pinLock.disableListeners();

            } else {
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.not_right_write_pin_again));
                  /* Его нужно именно перересовать */
                pinLock.refresh();
            }
            // Same reset as for the pattern: a wrong repeat or Rechoose restarts with a new first
            // pin.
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

            // The listener was already reset to the first-entry handler, so re-enabling the view
            // is enough to start over.
            rechooseBtn.setVisibility(View.INVISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);

            if (!inPin) {
                TextView tw = (TextView) findViewById(R.id.infoTV);
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.write_pattern));
                patternLock.setEnabled(true);
            } else {
                TextView tw = (TextView) findViewById(R.id.infoTV);
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.write_pin_for_recovery));
                pinLock.enableListeners();
                pinLock.setEnabled(true);
            }
        }
    };


    /**
     * Слушает нажатие на программную кнопку Далее
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (!inPin) {
                TextView tw = (TextView) findViewById(R.id.infoTV);
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.write_pin_for_recovery));
                // The pin lock gets its first-entry handler only here; onCreate just enables its
                // listeners.
                pinLock.setListener(recPinListener, -1);

                patternLock.setVisibility(View.INVISIBLE);
                rechooseBtn.setVisibility(View.INVISIBLE);
                nextBtn.setVisibility(View.INVISIBLE);

                pinLock.setVisibility(View.VISIBLE);
                inPin = true;
            } else {
                // Next is visible only after a confirmed match, so the lock mode is written only
                // once both pattern and pin were confirmed.
                SharedPrefsAPI.setLockMode(1);
                PatternLockChooseActivity.this.setResult(RESULT_OK);
                PatternLockChooseActivity.this.finish();
            }
        }
    };



    LockListener recLockListener = new LockListener() {
        @Override
        public void onLock(boolean result, long selectorId, int selectorX, int selectorY) {


            // A false result means the combination was rejected: nothing is stored and the
            // listener stays on first entry.
            if (result) {
                TextView tw = (TextView) findViewById(R.id.infoTV);
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.repeat_pattern));

                // Kept, not stored, until checkLockListener confirms it.
                candidate = selectorId;
                patternLock.setListener(checkLockListener, selectorId);
            } else {
                /* Комбинация не принята: сообщаем, что нужно больше точек */
                TextView tw = (TextView) findViewById(R.id.infoTV);
                tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.need_more_than_4));
            }
        }
    };

    /**
     * То же самое что и recLockListener, но для пин-кода*/
    LockListener recPinListener = new LockListener() {
        // Unlike the pattern, result is not checked here: every pin entry becomes the
        // candidate.
        @Override
        public void onLock(boolean result, long selectorId, int selectorX, int selectorY) {

            TextView tw = (TextView) findViewById(R.id.infoTV);
            tw.setText(SwipeApp.getAppContext().getResources().getString(R.string.repeat_pin));

            candidate = selectorId;
            pinLock.setListener(checkPinListener, selectorId);
            // Redrawn before the repeat entry, as after a mismatch.
            pinLock.refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);

        setContentView(R.layout.pattern_choose);

        rechooseBtn = (Button) findViewById(R.id.rechoosePatternBtn);
        rechooseBtn.setOnClickListener(rechooseListener);

        nextBtn = (Button) findViewById(R.id.nextPatternBtn);
        nextBtn.setOnClickListener(nextListener);

        patternLock = (PatternLock) findViewById(R.id.patternLock);
        patternLock.setListener(recLockListener, -1);

        pinLock = (PinLock) findViewById(R.id.pinLock);
        pinLock.enableListeners();
    }
    @Override
    public void onStart()
    {
      super.onStart();
      // Paired with onEndSession in onStop, so each visible period of the screen forms one
      // analytics session.
      FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
   @Override
    public void onStop()
    {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
}
