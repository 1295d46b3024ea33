/*
 * Launches whatever activity the package's launcher intent names, lets the main looper settle,
 * then prints each visible text and renders the decor view into a PNG. The test backend is
 * connected first, so requests made during start-up go to the test server. print walks the view
 * tree depth-first.
 */
package com.pellebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pellebex.app.ZDDriverApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would, under Robolectric with the fleet backend stand-in: opens the
 * launcher intent's activity, prints the texts of the views on screen and saves the screen as
 * target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This must run before the activity is built. connect() stores the server URL in prefs and
        // clears DataRequest's Retrofit, so the first requests are built against this server.
        System.out.println("Fleet backend stand-in at " + TestBackend.connect().url());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launcher intent's component, so the test follows whichever
        // activity the manifest marks as launcher rather than naming one.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // Runs the messages posted during setup, so the printed texts and the image show the
        // screen after that work.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen.getSimpleName() + ":");
        print(root);

        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw. NATIVE graphics mode is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        // Creates target if it is absent; the boolean result is not checked.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, and returning here skips
        // the whole hidden subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in parentheses, else nothing. For example, an empty
            // field with hint Email prints (Email).
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            // Checkable views get [x] or [ ] before their label, for example [ ] Remember me.
            if (view instanceof CompoundButton)
                shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
