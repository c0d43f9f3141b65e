/*
 * Starts the app's launcher activity under Robolectric with the stub servers running, then renders
 * its screen to a file. Each activity's started intent is built and set up in turn, until an
 * activity starts no further activity. The last activity's decor view is then drawn into a bitmap
 * and saved as a PNG named after its class. `up` and `down` bracket the run with
 * `StubServer.start` and `stop`, so every network call made while the screens set up reaches the
 * stubs.
 */
package ru.elvodex.lockfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the host builds the app from its manifest, starts the launcher
 * activity with the stand-in servers up, follows the screens it opens and writes what the screen
 * shows to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Before
    public void up() throws Exception {
        StubServer.start();
    }

    @After
    public void down() {
        StubServer.stop();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // A missing launch intent, or one without a component, ends the walk; otherwise the loop
        // follows each screen that the previous one opens.
        while (intent != null && intent.getComponent() != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Robolectric's `getNextStartedActivity` removes the intent it returns, so each
            // started activity is followed once and the loop stops when the queue is empty.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's size after `setup()`; ARGB_8888 keeps transparency, so the PNG
        // shows exactly what was drawn.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        // Creates `target/screens/` when it is absent; the result is ignored because an existing
        // directory is just as good.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file);
    }
}
