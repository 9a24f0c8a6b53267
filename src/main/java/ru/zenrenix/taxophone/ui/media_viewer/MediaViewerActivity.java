package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

import errors.ErrorHandlers;
import photos.FeedbackPhotoStore;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The images of a folder (MediaViewerView), one of them opened full-screen; back closes the
 * opened image first. Closing it tells the screen that opened it. Opened with no path, it has the
 * user pick an image, which it adds to the feedback's photos.
 */
public class MediaViewerActivity extends BaseActivity {
    private static final String EXTRA_PATH = "path";
    private static final int PICK_PHOTO = 1;

    TopBarView topBarView;
    ViewGroup container;

    private MediaViewerView m_view;

    /**
     * Opens the image at the path among the others of its folder (a folder's path opens the
     * list); onClose, when given, runs once the viewer closes.
     */
    public static void start(Context context, Runnable onClose, String path) {
        startWithOnClose(context, new Intent(context, MediaViewerActivity.class).putExtra(EXTRA_PATH, path), onClose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_view = new MediaViewerView(this, null);
        m_view.show(getIntent().getStringExtra(EXTRA_PATH));
        setStandardContent(R.string.media_viewer_title, m_view);
        if (savedInstanceState == null && getIntent().getStringExtra(EXTRA_PATH) == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream image = getContentResolver().openInputStream(data.getData())) {
                FeedbackPhotoStore.getInstance().addPhoto(image);
            } catch (IOException e) {
                ErrorHandlers.getInstance().handle(e);
            }
        }
        if (requestCode == PICK_PHOTO) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!m_view.closeImage()) {
            super.onBackPressed();
        }
    }
}
