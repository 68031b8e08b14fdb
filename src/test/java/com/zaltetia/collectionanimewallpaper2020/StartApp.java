/*
 * Renders the player screen to a PNG file. It waits until the track list has rows and no layout
 * pending, then draws the decor view into a bitmap. It makes no assertions and fails only if
 * starting, waiting or writing the file throws.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app, Robolectric standing in for Android: the launcher Activity opens, its playlist
 * loads and the screen is written to target/screenshot.png. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException
    {
        AndroidHost host = new AndroidHost();
        ActivityController<Audioplayer_1597072445_c2d126bdee> controller =
                Robolectric.buildActivity(Audioplayer_1597072445_c2d126bdee.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Checking for a pending layout matters: drawing while a layout is pending could capture
        // rows that have not been placed yet.
        host.await(() -> (list.getChildCount() > 0) && !list.isLayoutRequested());

        View screen = controller.get().getWindow().getDecorView();
        // Sized from the decor view after layout; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream cannot be opened.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the player screen: " + file.getAbsolutePath());
        controller.destroy();
        host.shutdown();
    }
}
