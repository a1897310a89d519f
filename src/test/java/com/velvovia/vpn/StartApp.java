/*
 * Starts one screen under Robolectric and dumps what it shows. The screen is either the launcher
 * entry of the package or the activity class named by the "activity" system property. It runs the
 * main looper through eight seconds of simulated time and takes the decor view of a still-showing
 * dialog if there is one, else the activity's. The visible non-empty texts are printed depth first
 * and the view is drawn into a bitmap saved as a PNG. The fixed qualifiers give the same screen
 * size on every run.
 */
package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not part of the test run):
 * {@code mvn -B test -Dtest=StartApp -Drobolectric.graphicsMode=NATIVE [-Dactivity=com.velvovia.vpn.app.SettingActivity]}.
 * Launches the app as the launcher does (or the named screen), lets the splash run out, prints the
 * visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // An empty default selects the launcher intent.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            // The name must be a loadable class on the test classpath, else Class.forName throws
            // and the run fails.
            intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        }
        // Both branches read the class back from the intent's component, so they share one build
        // path; asSubclass throws if the class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Advances the main looper clock eight seconds, running delayed tasks posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        View root = activity.getWindow().getDecorView();
        // The latest dialog ever created may already be dismissed, so it replaces the root only
        // while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        // createBitmap rejects a zero width or height, which an unlaid-out view would give, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, which under Maven is the module root.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    /**
     * Pre-order walk; isShown is false for a hidden view or any view under a hidden ancestor, so
     * the early return skips the whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
