/*
 * Starts the app as a launcher would, with Robolectric as host, at a 360 by 640 dp screen at
 * xhdpi. It launches LoginActivity with a MAIN and LAUNCHER intent, renders the decor view into a
 * bitmap saved as a PNG, then walks the view tree to print every visible text.
 */
package com.velvevex.android.photoprocessing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host: starts the server stand-in, launches
 * LoginActivity as the launcher would, saves the screen to target/launch.png and prints what it
 * shows. Run with: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().visible().get();
        // Runs the queued main-looper work so that the first screen is in place before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Sized by the qualifiers: 360 by 640 dp at the xhdpi scale of 2 gives 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so Bitmap.compress ignores the quality of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Launched " + activity.getClass().getSimpleName() + ", screen saved to " + png.getAbsolutePath());
        print(screen);
    }

    /**
     * Walks depth first and skips an invisible or gone view together with its whole subtree. It
     * prints any TextView with text, which includes buttons and edit fields, in layout order.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
