/*
 * Starts MainActivity through Robolectric against a local StaffServer, prints whether each main
 * view is shown, and saves the rendered window as a PNG. The server address goes into the
 * staff.server system property before the activity is built. The server is closed when the outer
 * try block ends, after the screenshot is written.
 */
package com.alpharapid.staff;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import staffserver.StaffServer;

/** The start command: MainActivity with the stand-in staff server; prints the screen and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (StaffServer server = new StaffServer()) {
            // Set before buildActivity so the address is already in place when setup runs.
            System.setProperty("staff.server", server.url());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Staff server:  " + server.url());
            System.out.println("Page loaded:   " + activity.webView.getUrl());
            System.out.println("Top bar:       " + shown(activity.findViewById(R.id.top_bar)) + ", menu button "
                    + shown(activity.menuButton) + " (" + ((android.widget.Button) activity.menuButton).getText() + ")");
            System.out.println("Progress bar:  " + shown(activity.progressBar));
            System.out.println("Web view:      " + shown(activity.webView));
            System.out.println("Error panel:   " + shown(activity.errorPanel));
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // produce real pixels instead of a blank image.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path puts the file under target in the working directory. Quality 100
            // has no effect because PNG is lossless.
            File file = new File("target/screen.png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot:    " + file.getAbsolutePath());
        }
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and it is attached to a
     * window.
     */
    private static String shown(View view) {
        return view.isShown() ? "visible" : "hidden";
    }
}
