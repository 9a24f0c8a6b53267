/*
 * Walks the app's chain of launched activities under Robolectric while TaxiServer runs. It builds
 * the launcher, asks Screens for the intent that activity started, prints the texts of each
 * activity that is not finishing and saves a numbered PNG of it. It then builds the started
 * activity from that intent and repeats. The loop ends when an activity starts nothing, or when an
 * activity class comes round a second time, because seen.add returns false for a class already
 * recorded. This keeps a cycle between screens from running forever.
 */
package ru.zenrenix.taxophone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import standin.server.TaxiServer;

/**
 * The start (README): with the stand-in server running, launches the launcher, follows the
 * activities that it starts, prints each screen's visible texts and saves a PNG of each under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TaxiServer.start();
        File screens = new File("target/screens");
        screens.mkdirs();
        Set<String> seen = new HashSet<>();
        Activity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        int n = 0;
        while (seen.add(activity.getClass().getName())) {
            Intent next = Screens.nextStarted(activity);
            // Activities that finish at once, such as a launcher that only redirects, get no
            // picture. n only grows for saved screens, so the files are numbered 1, 2, 3 without
            // gaps.
            if (!activity.isFinishing()) {
                show(activity, new File(screens, ++n + "-" + activity.getClass().getSimpleName() + ".png"));
            }
            if (next == null) {
                break;
            }
            // The started intent must carry an explicit component. Its class name is loaded and
            // narrowed with asSubclass, which throws ClassCastException for a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole and only texts a user could see are printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
