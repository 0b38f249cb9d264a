package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start, as the launcher starts it: `mvn -q test -Dtest=Start`. Starts the server stand-in and points
 * the app at it, launches MainActivity, lets it run, follows the screens it opens, prints the texts (and web pages)
 * of the last screen and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Activity screen = phone.launch();
        phone.settle();
        // Follows each screen the last one started, settling after each, until one starts none.
        // That last screen is the one the user would see.
        for (Activity next; (next = phone.next(screen)) != null; phone.settle())
            screen = next;
        Dialog dialog = Phone.dialog();
        // A dialog over the last screen is what shows, so the dialog is printed and drawn instead.
        View root = dialog != null ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (dialog != null ? " (dialog)" : ""));
        System.out.print(Phone.texts(root));
        // At least 1 by 1, because createBitmap rejects a zero width or height, which a view never
        // laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.server.stop();
    }
}
