/*
 * Lists a folder's image files in a three-column grid and can lay one full-size image over it.
 * show builds the sorted list from a path, refresh switches between the grid and the empty text,
 * and a grid tap or a file path opens the overlay, which closeImage hides. The grid, the adapter
 * and the click handler all read the one list m_images, so refresh must follow any change to it.
 */
package ru.zenrenix.taxophone.ui.media_viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import butterknife.ButterKnife;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TouchImageView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A grid of images, or a text when there are none; a tapped one opens full-screen, zoomable.
 */
public class MediaViewerView extends BaseView {
    private static final int COLUMNS = 3;

    RecyclerView recycler;
    ConstraintLayout rootLayout;
    TextView emptyListTextView;
    FrameLayout singleImageContainer;
    TouchImageView singleImageView;

    private final List<File> m_images = new ArrayList<>();
    private final ImagesAdapter m_adapter = new ImagesAdapter();

    public MediaViewerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_media_viewer, this);
        ButterKnife.bind(this);
        recycler.setLayoutManager(new GridLayoutManager(context, COLUMNS));
        recycler.setAdapter(m_adapter);
        // The click position indexes m_images in the same order the adapter shows it, because both
        // read that list.
        m_adapter.setOnItemClickListener(position -> openImage(m_images.get(position)));
    }

    /**
     * Lists the image files of the folder at the path, or of the file's folder, opening the file.
     */
    public void show(String path) {
        File file = path != null ? new File(path) : null;
        // A file's parent folder is listed. Any other path, even one that does not exist, is used
        // as the folder. listFiles then returns null for a non-directory and the list stays empty.
        File folder = file != null && file.isFile() ? file.getParentFile() : file;
        // The match runs on the lower-cased name, so "IMG.JPG" and "a.jpeg" pass while "notes.txt"
        // does not.
        File[] images = folder != null ? folder.listFiles(image -> image.isFile()
                && image.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|gif|bmp)")) : null;
        m_images.clear();
        if (images != null) {
            // listFiles returns no set order, so the files are sorted by path to make it stable.
            Arrays.sort(images);
            m_images.addAll(Arrays.asList(images));
        }
        // Opens only when the path named an image that passed the filter; a folder path just shows
        // the grid.
        if (file != null && m_images.contains(file)) {
            openImage(file);
        }
        refresh();
    }

    private void openImage(File image) {
        Glide.with(this).load(image).into(singleImageView);
        singleImageContainer.setVisibility(VISIBLE);
    }

    /**
     * Closes the image opened full-screen; false when none is.
     */
    public boolean closeImage() {
        // The overlay's visibility alone records whether an image is open.
        if (singleImageContainer.getVisibility() != VISIBLE) {
            return false;
        }
        singleImageContainer.setVisibility(GONE);
        return true;
    }

    @Override
    protected void refresh() {
        emptyListTextView.setVisibility(m_images.isEmpty() ? VISIBLE : GONE);
        recycler.setVisibility(m_images.isEmpty() ? GONE : VISIBLE);
        m_adapter.refresh();
    }

    private class ImagesAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return m_images.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_media, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each cell is cropped to fill, and the item layout's root must be an ImageView for
            // this cast.
            Glide.with(holder.itemView).load(m_images.get(position)).centerCrop().into((ImageView) holder.itemView);
            onItemViewBound(holder.itemView, position);
        }
    }
}
