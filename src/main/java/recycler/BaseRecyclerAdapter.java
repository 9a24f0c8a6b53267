package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter whose rows report clicks by position.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener m_itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        m_itemClickListener = listener;
    }

    /**
     * Rebinds every row.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Makes the bound row's view report clicks at its position.
     */
    protected void onItemViewBound(View view, int position) {
        view.setOnClickListener(v -> {
            if (m_itemClickListener != null) {
                m_itemClickListener.onItemClick(position);
            }
        });
    }
}
