/*
 * Lists WorkType entries as radio-style rows from a single layout, marking the entry that equals
 * the work type currently selected in AppConfig. The selection is read fresh on every bind, so
 * after it changes, rows show the new state once they are rebound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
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
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import config.AppConfig;

public class WorkTypeAdapter extends BaseRecyclerAdapter<WorkTypeAdapter.WorkTypeViewHolder> {

    private List<WorkType> items;

    /**
     * Application context captured when the adapter is constructed, used here only to resolve
     * colours.
     */
    private final Context context = TaxophoneApplication.instance();

    /**
     * Shared by all rows: regular type for the selected item, light type for the rest.
     */
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

    @Override
    public void onBindViewHolder(@NonNull WorkTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public WorkTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_type, parent, false);

        return new WorkTypeViewHolder(view);
    }

    public void setItems(List<WorkType> list) {
        // Keeps the given reference; a null list makes getItemCount return zero.
        items = list;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class WorkTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup requirementsView;
        private final TextView titleView;
        private final ImageView iconView;

        WorkTypeViewHolder(View itemView) {
            super(itemView);

            requirementsView = (ViewGroup) itemView.findViewById(R.id.item_requirements_view);
            titleView = (TextView) itemView.findViewById(R.id.item_requirements_title);

            // Long work-type names wrap, but only up to four lines.
            titleView.setMaxLines(4);

            iconView = (ImageView) itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            if(position < 0 || position >= items.size()){
                return;
            }

            WorkType item = items.get(position);
            if (item == null) {
                return;
            }

            // Equality against this value decides the marker. With a null selection every row is
            // drawn unselected, since equals returns false for null.
            final WorkType selectedWorkType = AppConfig.getInstance().getSelectedWorkType();
            titleView.setText(item.getName());

            // Both branches set icon, colour and typeface, so a recycled holder never keeps the
            // previous row's selected look.
            if (item.equals(selectedWorkType)) {
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));

                titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                titleView.setTypeface(regularTypeface);
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);

                titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                titleView.setTypeface(lightTypeface);
            }

            // Passes the row container, not the whole item view, to the base adapter along with
            // the position.
            onItemViewBound(requirementsView, position);
        }
    }
}
