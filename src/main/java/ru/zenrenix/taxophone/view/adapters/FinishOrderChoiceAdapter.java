/*
 * Binds a list of answer items to rows of icon and text, each row showing whether its answer is
 * chosen. Callers fill the list with setItems, change choices through getItems and the items'
 * setSelected, and switch neutral mode; each binding reads these afresh. The colours need a
 * context, which the adapter receives through FinishOrderChoiceAdapterBinder when a RecyclerView
 * takes it, before any row is bound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;

/**
 * The answers that a ride's feedback offers for its stars, each with its icon; the chosen ones
 * in the accent colour. With three stars the good and the bad answers mix, and show no icons.
 */
public class FinishOrderChoiceAdapter extends BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder> {
    /** Set by FinishOrderChoiceAdapterBinder once a list shows the adapter. */
    Context context;

    /**
     * The same list that getItems returns, so toggling an item there shows at the next binding.
     */
    private List<ChoiceItem> m_items;
    private boolean m_neutralRatingMode;

    /**
     * An answer: its icon and its text, a resource or a requirement's name.
     */
    public static class ChoiceItem {
        private final int m_icon;
        private final int m_title;
        private final String m_name;
        private boolean m_selected;

        /**
         * A text from resources; the name stays null, so binding uses the resource id.
         */
        public ChoiceItem(int icon, int title) {
            m_icon = icon;
            m_title = title;
            m_name = null;
        }

        /**
         * A text given as a string; the title id is 0, so getTitle gives 0 for such items.
         */
        public ChoiceItem(int icon, String name) {
            m_icon = icon;
            m_title = 0;
            m_name = name;
        }

        public int getTitle() {
            return m_title;
        }

        public void setSelected(boolean selected) {
            m_selected = selected;
        }
    }

    static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ChoiceViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.choice_icon);
            title = view.findViewById(R.id.choice_title);
        }
    }

    public List<ChoiceItem> getItems() {
        return m_items;
    }

    public void setItems(List<ChoiceItem> items) {
        m_items = items;
    }

    public void setNeutralRatingMode(boolean neutralRatingMode) {
        m_neutralRatingMode = neutralRatingMode;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Hands on the list's context so that onBindViewHolder can resolve its colours; binding
        // comes after attaching, so it is set by then.
        FinishOrderChoiceAdapterBinder.setContext(this, recyclerView.getContext());
    }

    @Override
    public int getItemCount() {
        return m_items != null ? m_items.size() : 0;
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_finish_order_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
        ChoiceItem item = m_items.get(position);
        // A name, when set, wins over the title resource.
        if (item.m_name != null) {
            holder.title.setText(item.m_name);
        } else {
            holder.title.setText(item.m_title);
        }
        holder.icon.setImageResource(item.m_icon);
        // The icon hides in neutral mode and for an icon id of 0; with neutral mode off and icon
        // 0, for example, the row shows its text alone.
        holder.icon.setVisibility(m_neutralRatingMode || item.m_icon == 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(item.m_selected);
        // Colour and selected state follow the item on every binding, so a recycled row drops an
        // earlier choice.
        holder.title.setTextColor(ContextCompat.getColor(context, item.m_selected ? R.color.accent : R.color.secondary_text_color));
        onItemViewBound(holder.itemView, position);
    }
}
