package photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The photos that the user adds to a ride's feedback: copies in the app's cache, in the order
 * added, named "Photo 1", "Photo 2"... They travel as Base64 JPEG.
 */
public class FeedbackPhotoStore {
    /** Larger files are sent scaled down. */
    private static final double MAX_SIZE = 1024 * 1024;
    private static final int MAX_SIDE = 1280;

    private final ArrayList<String> m_paths = new ArrayList<>();
    private int m_lastNumber;

    public static FeedbackPhotoStore getInstance() {
        return SessionCache.getInstance().get(FeedbackPhotoStore.class, FeedbackPhotoStore::new);
    }

    /**
     * Copies the image in; its path.
     */
    public synchronized String addPhoto(InputStream image) throws IOException {
        File folder = new File(TaxophoneApplication.instance().getCacheDir(), "feedback_photos");
        folder.mkdirs();
        File file = new File(folder, "photo_" + (++m_lastNumber) + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            image.transferTo(out);
        }
        m_paths.add(file.getPath());
        return file.getPath();
    }

    public synchronized ArrayList<String> getPhotoPaths() {
        return new ArrayList<>(m_paths);
    }

    /**
     * The photos' names, as the paths go.
     */
    public synchronized List<String> getPhotoNames() {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= m_paths.size(); i++) {
            names.add(TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub, i));
        }
        return names;
    }

    public synchronized void removePhoto(int position) {
        new File(m_paths.remove(position)).delete();
    }

    /**
     * Drops every photo.
     */
    public synchronized void clear() {
        for (String path : m_paths) {
            new File(path).delete();
        }
        m_paths.clear();
    }

    public double getMaxSize() {
        return MAX_SIZE;
    }

    /**
     * The file's size in bytes.
     */
    public double getSize(String path) {
        return new File(path).length();
    }

    public Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The image halved until its longer side is at most 1280 pixels.
     */
    public Bitmap loadScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The image as Base64 JPEG.
     */
    public String encode(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The image of Base64 JPEG; null for text that holds none.
     */
    public Bitmap decode(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
