/*
 * Feeds the news list: setItems copies the items and clears the selection, and onBindViewHolder
 * fills each row and marks the selected one. getItem and getSelection let the owner read the row
 * the user picked. The selection is a position into m_items, and -1 means none.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gf.NewsManager;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;

/**
 * News items or discounts, one of them selected at most.
 */
class NewsAdapter extends BaseRecyclerAdapter<NewsAdapter.Holder> {
    private List<NewsManager.News> m_items = Collections.emptyList();
    /**
     * Position in m_items of the marked row, or -1 for none; only setSelection and setItems change
     * it.
     */
    private int m_selection = -1;

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final TextView date;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.news_item_title);
            text = view.findViewById(R.id.news_item_text);
            date = view.findViewById(R.id.news_item_date);
        }
    }

    /**
     * Shows the items with none selected.
     */
    void setItems(List<NewsManager.News> items) {
        // Copied, so later changes to the caller's list cannot shift positions under the adapter.
        // The old selection is dropped because it pointed into the previous list.
        m_items = new ArrayList<>(items);
        m_selection = -1;
        refresh();
    }

    NewsManager.News getItem(int position) {
        return m_items.get(position);
    }

    int getSelection() {
        return m_selection;
    }

    void setSelection(int position) {
        m_selection = position;
        refresh();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        NewsManager.News item = m_items.get(position);
        holder.title.setText(item.getTitle());
        holder.text.setText(item.getText());
        holder.date.setText(item.getDate());
        // Set on every bind, so a recycled view never keeps an earlier row's selected state; with
        // -1, no row matches.
        holder.itemView.setSelected(position == m_selection);
        onItemViewBound(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }
}
