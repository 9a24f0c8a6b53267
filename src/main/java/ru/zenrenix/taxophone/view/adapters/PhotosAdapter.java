package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;

/**
 * The photos added to a ride's feedback, by name and path, each with a button that removes it.
 * Photos added since the viewer opened show in the accent colour, those the server did not take
 * in the error colour; while they go to the server none can be removed.
 */
public class PhotosAdapter extends BaseRecyclerAdapter<PhotosAdapter.PhotoViewHolder> {
    private List<Pair<String, String>> m_items = new ArrayList<>();
    private List<String> m_selectedPhotos;
    private List<String> m_unselectedPhotos = new ArrayList<>();
    private PhotosListener m_listener;
    private volatile boolean m_removable = true;

    public interface PhotosListener {
        void onPhotoRemoveRequested(int position);

        void onPhotoClicked(int position);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView remove;

        PhotoViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.order_statistics_remove_photo_title);
            remove = view.findViewById(R.id.order_statistics_remove_photo_img);
        }
    }

    public void setItems(List<Pair<String, String>> items) {
        m_items = items;
    }

    /**
     * The photos there were when the viewer opened.
     */
    public void setSelectedPhotos(List<String> photos) {
        m_selectedPhotos = photos;
    }

    /**
     * The photos that the server did not take.
     */
    public void setUnselectedPhotos(List<String> photos) {
        m_unselectedPhotos = photos;
    }

    /**
     * Whether the photos show their remove buttons from the next binding on; any thread may
     * call it.
     */
    public void setRemovable(boolean removable) {
        m_removable = removable;
    }

    public void setListener(PhotosListener listener) {
        m_listener = listener;
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        String path = m_items.get(position).second;
        holder.title.setText(m_items.get(position).first);
        int color = m_unselectedPhotos.contains(path) ? R.color.error_text_color
                : m_selectedPhotos != null && !m_selectedPhotos.contains(path) ? R.color.accent : R.color.primary_text_color;
        holder.title.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), color));
        holder.itemView.setOnClickListener(v -> m_listener.onPhotoClicked(holder.getBindingAdapterPosition()));
        holder.remove.setVisibility(m_removable ? View.VISIBLE : View.GONE);
        holder.remove.setOnClickListener(v -> m_listener.onPhotoRemoveRequested(holder.getBindingAdapterPosition()));
    }
}
