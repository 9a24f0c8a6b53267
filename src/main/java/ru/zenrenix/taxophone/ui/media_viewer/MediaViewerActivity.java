package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The images of a folder (MediaViewerView), one of them opened full-screen; back closes the
 * opened image first. Closing it tells the screen that opened it.
 */
public class MediaViewerActivity extends BaseActivity {
    private static final String EXTRA_PATH = "path";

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
    }

    @Override
    public void onBackPressed() {
        if (!m_view.closeImage()) {
            super.onBackPressed();
        }
    }
}
