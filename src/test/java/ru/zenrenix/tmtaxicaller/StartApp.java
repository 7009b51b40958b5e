/*
 * Drives the app from a fresh stub state to its home screen and records what that screen shows.
 * StubControl.reset and StartUpTest.startAndChoose(0) produce the intent of the screen the
 * launcher routes to. That activity is built and given about six seconds of looper idling so its
 * server answers land. Its visible texts are then printed by a recursive walk, and its window is
 * laid out at 480 by 800 pixels and drawn into a PNG under target.
 */
package ru.zenrenix.tmtaxicaller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.tmtaxicaller.gui.forms.StartUpTest;
import stubs.server.StubControl;

/**
 * The start (README): starts the stub servers, launches the launcher, takes the first city and
 * service, lets loading finish, then prints the home screen's texts and saves it as
 * target/start-screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        StubControl.reset();
        Intent home = StartUpTest.startAndChoose(0);
        // The intent names its target only by class name, so the class is loaded and narrowed to
        // Activity for buildActivity; a target that is not an Activity fails here with a
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, home).setup().get();
        // Waits.until idles the main looper before each check, so this returns once the screen has
        // not finished itself, or fails after twenty seconds.
        Waits.until(() -> !screen.isFinishing());
        // Sixty rounds of one looper idle plus a 100 ms sleep give the pool threads about six
        // seconds of real time to answer, and each answer is delivered on the next idle.
        for (int i = 0; i < 60; i++) {
            Waits.until(() -> true);
            Thread.sleep(100);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(root);
        // The decor view is measured and laid out at exactly 480x800, the bitmap's size, before
        // drawing, so the drawn tree has a size to paint into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Prints, depth first, the non-empty text of each visible TextView; a view that is not VISIBLE
     * is skipped together with its whole subtree, so hidden panels add no lines.
     */
    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
