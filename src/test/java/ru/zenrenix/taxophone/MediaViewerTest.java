/*
 * Drives MediaViewerActivity over a temporary folder of generated PNG files, opened from a plain
 * activity through MediaViewerActivity.start. The first test opens one file and zooms it with
 * double taps. It then goes back to the folder grid, opens an item again and closes the viewer,
 * checking that the close callback ran. The second test opens a folder with no images and expects
 * only the empty message. scale reads the TouchImageView's matrix and doubleTap sends it raw touch
 * events.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.view.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @After
    public void stopGlide() {
        // Resets Glide's singleton so that loads and caches from one test do not carry into the
        // next.
        Glide.tearDown();
    }

    private MediaViewerActivity open(String path, Runnable onClose) {
        // A bare Activity acts as the caller because start needs one to launch from; follow then
        // returns the viewer that it started.
        Activity history = Robolectric.buildActivity(Activity.class).setup().get();
        MediaViewerActivity.start(history, onClose, path);
        return Screens.follow(history, MediaViewerActivity.class);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static float scale(TouchImageView image) {
        // getValues fills a 3x3 matrix in row order, so nine slots are needed; only the x scale is
        // used as the zoom level.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        // Sends two taps 100 ms apart at (50, 50), each released 20 ms after its press, so they
        // count as one double tap rather than two single taps.
        for (long at : new long[] {time, time + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
    }

    @Test
    public void viewerListsTheFoldersImagesAndOpensOneZoomable() throws Exception {
        for (String name : new String[] {"1.png", "2.png"}) {
            // Each image is an 8x8 RGB bitmap written as PNG, which is enough for the viewer to
            // decode and fit.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", m_folder.newFile(name));
        }
        // A non-image file in the same folder; the grid's item count of 2 further down shows that
        // it is left out.
        Files.writeString(m_folder.newFile("notes.txt").toPath(), "not an image");
        // The one-element array lets the lambda set a flag that the test reads after the viewer
        // has finished.
        boolean[] closed = {false};
        MediaViewerActivity viewer = open(new File(m_folder.getRoot(), "2.png").getPath(), () -> closed[0] = true);
        TouchImageView image = viewer.findViewById(R.id.media_viewer_images_image);
        assertTrue(shown(viewer, R.id.media_viewer_images_image_container));
        // The fitted scale is only meaningful once Glide has set the drawable.
        Screens.idleUntil(() -> image.getDrawable() != null);

        float fitted = scale(image);
        doubleTap(image);
        // The first double tap doubles the fitted scale and the second returns to it; for example,
        // a fitted 0.5 goes to 1.0 and back to 0.5, within 0.001.
        assertEquals(2 * fitted, scale(image), 0.001);
        doubleTap(image);
        assertEquals(fitted, scale(image), 0.001);

        // From the single image, back returns to the folder grid instead of finishing the viewer.
        viewer.onBackPressed();
        RecyclerView list = viewer.findViewById(R.id.media_viewer_images_recycler);
        assertTrue(!shown(viewer, R.id.media_viewer_images_image_container) && shown(viewer, R.id.media_viewer_images_recycler));
        assertEquals(2, list.getAdapter().getItemCount());
        Screens.clickItem(list, 0);
        assertTrue(shown(viewer, R.id.media_viewer_images_image_container));
        // Back from the reopened image returns to the grid, so the top bar's back button then
        // finishes the viewer and runs the onClose callback.
        viewer.onBackPressed();
        viewer.findViewById(R.id.top_bar_back_button_image_view).performClick();
        assertTrue(viewer.isFinishing() && closed[0]);
    }

    @Test
    public void folderWithoutImagesShowsTheEmptyText() throws Exception {
        m_folder.newFile("notes.txt");
        // Passes the folder path itself rather than a file, with no close callback.
        MediaViewerActivity viewer = open(m_folder.getRoot().getPath(), null);
        assertTrue(shown(viewer, R.id.media_viewer_empty_msg));
        assertTrue(!shown(viewer, R.id.media_viewer_images_recycler) && !shown(viewer, R.id.media_viewer_images_image_container));
    }
}
