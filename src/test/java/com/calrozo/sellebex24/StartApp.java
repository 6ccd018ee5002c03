/*
 * Launches the app once for inspection. It starts the stub server, launches with a 30 s settle
 * limit, prints the top activity's class and visible texts, and draws its decor view into a bitmap
 * saved as a PNG.
 */
package com.calrozo.sellebex24;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calrozo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (README): starts the app from its launcher, prints the texts on screen and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppLauncher.startStubServer();
        System.out.println("=== stub server: " + server.getBaseUrl());
        Activity activity = AppLauncher.launch(30000);
        System.out.println("=== screen: " + activity.getClass().getName());
        for (String text : AppLauncher.visibleTexts(activity)) {
            System.out.println(text);
        }
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because createBitmap rejects a zero width or height. Under the
        // w411dp-h731dp-xhdpi qualifiers (scale 2) the window is 822 × 1462 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap depends on the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== written " + png.getAbsolutePath());
        server.stop();
    }
}
