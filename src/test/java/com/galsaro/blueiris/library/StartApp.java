/*
 * Launches BlueIrisActivity under Robolectric with native graphics and lets the main looper run
 * its posted work. It then draws the window's decor view into an ARGB bitmap and writes it as a
 * full-quality PNG to the file named by the start.png property.
 */
package com.galsaro.blueiris.library;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: Robolectric, the host here, launches BlueIrisActivity as a phone's launcher
 * would, and the first screen is saved as a PNG (target/start.png, or -Dstart.png=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BlueIrisActivity activity = Robolectric.buildActivity(BlueIrisActivity.class).setup().get();
        // Without idling, work posted during setup may not have run yet, so the saved picture
        // could miss it.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size is non-zero; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
