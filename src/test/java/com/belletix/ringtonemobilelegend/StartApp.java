/*
 * Renders an app activity headlessly with real graphics and saves it as a PNG. The one method
 * either builds the launcher directly or has ScreenHost open a screen and optionally play a row.
 * It then drains the main looper, draws the window's decor view into a bitmap and writes it to a
 * file.
 */
package com.belletix.ringtonemobilelegend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric (its host) from the launcher and writes a screenshot of the screen that it
 * shows. Not a test: run it as the README says. -Dscreen=N taps the launcher's row N (0-5) and opens that screen;
 * -Dplay=M then taps the screen's track row M and lets it play for 2.5 s. ScreenHost plays the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // An empty value means the launcher alone is shown, and play is then ignored.
        String screen = System.getProperty("screen", "");
        String play = System.getProperty("play", "");
        Activity shown;
        if (screen.isEmpty()) {
            shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        } else {
            // A non-numeric property makes parseInt throw, so the run fails before any screenshot.
            shown = host.open(Integer.parseInt(screen));
            if (!play.isEmpty()) {
                host.row(Integer.parseInt(play)).performClick();
                host.play(2500);
            }
        }
        // Runs pending main-thread work, such as layout and posted updates, so the drawing is not
        // stale.
        ShadowLooper.idleMainLooper();
        View root = shown.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screenshot.png");
        // A relative path resolves against the working directory, whose folders must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + shown.getClass().getSimpleName() + ": " + file);
    }
}
