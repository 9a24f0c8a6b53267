/*
 * Shows the special-transport history in a RecyclerView, one row per past job. bind checks that
 * the position is within range, takes the entry there and fills in, in turn, an ID header, a date
 * header, the transport name, the departure address, the work time and the duration, then reports
 * the row to the base adapter. Each part that reads a nullable field skips its view when that
 * field is null.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import history.SpecialTransportHistory;
import locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;

public class SpecialTransportHistoryAdapter extends BaseRecyclerAdapter<SpecialTransportHistoryAdapter.SpecialTransportHistoryViewHolder> {
    /**
     * Null until setItems is called, and getItemCount reports 0 while it is null.
     */
    private List<SpecialTransportHistory> items;

    @Override
    public void onBindViewHolder(SpecialTransportHistoryViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public SpecialTransportHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_spec_transport, parent, false);
        return new SpecialTransportHistoryViewHolder(view);
    }

    public void setItems(List<SpecialTransportHistory> items) {
        // The list is kept by reference and no change notification is sent; the caller must
        // refresh the RecyclerView.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class SpecialTransportHistoryViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView idHeaderView;
        private final TextView dateTimeHeaderView;
        private final TextView workNameView;
        private final TextView workAddressView;
        private final TextView workAddressSubTitleView;
        private final TextView workTimeView;
        private final TextView workDurationView;

        public SpecialTransportHistoryViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            idHeaderView = itemView.findViewById(R.id.id_header);
            dateTimeHeaderView = itemView.findViewById(R.id.date_time_header);
            workNameView = itemView.findViewById(R.id.work_name);
            workAddressView = itemView.findViewById(R.id.work_address_title);
            workAddressSubTitleView = itemView.findViewById(R.id.work_address_sub_title);
            workTimeView = itemView.findViewById(R.id.work_time);
            workDurationView = itemView.findViewById(R.id.work_duration);
        }

        void bind(int position) {
            // A position outside the list, or an empty list, skips all binding, but the row is
            // still reported below.
            if (items.size() > 0 && position >= 0 && position < items.size()) {
                final SpecialTransportHistory history = items.get(position);

                if (history != null) {
                    bindId(history);
                    bindDateTime(history);
                    bindWorkName(history);
                    bindAddress(history);
                    bindWorkTime(history);
                    bindDuration(history);
                }
            }

            // Runs for every position, whether or not the position was in range or the entry was
            // null.
            SpecialTransportHistoryAdapter.this.onItemViewBound(rootView, position);
        }

        private void bindId(SpecialTransportHistory history) {
            Context context = TaxophoneApplication.instance();

            Resources resources = context.getResources();
            String format = resources.getString(R.string.special_transport_state_view_header_id);

            final long id = history.getId();
            // The ID is turned into a string first, so the format's placeholder gets text; ID 1234
            // becomes "1234".
            idHeaderView.setText(String.format(format, String.valueOf(id)));
        }

        private void bindDuration(SpecialTransportHistory history) {
            Context context = TaxophoneApplication.instance();

            Resources resources = context.getResources();
            String format = resources.getString(R.string.special_transport_state_duration);

            // The duration is always shown, with no hiding rule like the one in
            // OrderBundlesAdapter.
            final int durationInMinutes = history.getDuration();
            workDurationView.setText(String.format(format, durationInMinutes));
        }

        private void bindDateTime(SpecialTransportHistory history) {
            Context context = TaxophoneApplication.instance();

            Calendar calendar = history.getDate();

            // A null date leaves the header with whatever a previous row put there.
            if (calendar != null) {
                LocaleManager localeManager = LocaleManager.getInstance();
                Locale locale = localeManager.getLocale();

                // Formatters follow the app locale and are made on each bind; the date part uses
                // the dd.MM.yyyy pattern and the time part uses HH:mm.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

                Resources resources = context.getResources();
                // The history header format receives the formatted date first and then the time.
                String format = resources.getString(R.string.special_transport_history_view_header);

                // Both parts come from the same Calendar, so the date and the time describe one
                // moment.
                dateTimeHeaderView.setText(String.format(format, dateFormat.format(calendar.getTime()), timeFormat.format(calendar.getTime())));
            }
        }

        private void bindWorkName(SpecialTransportHistory history) {
            SpecialTransport workType = history.getSpecialTransport();

            if (workType != null) {
                workNameView.setText(workType.getName());
            }
        }

        private void bindWorkTime(SpecialTransportHistory history) {
            Context context = TaxophoneApplication.instance();

            // A null work time leaves the work-time view unchanged.
            Calendar calendar = history.getWorkTime();

            if (calendar != null) {
                LocaleManager localeManager = LocaleManager.getInstance();
                Locale locale = localeManager.getLocale();

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

                Resources resources = context.getResources();
                // The work time reuses the bundle header format, so it has the same date-then-time
                // layout.
                String format = resources.getString(R.string.special_transport_state_view_header);

                workTimeView.setText(String.format(format, dateFormat.format(calendar.getTime()), timeFormat.format(calendar.getTime())));
            }
        }

        private void bindAddress(SpecialTransportHistory history) {
            Order order = history.getOrder();

            // A history entry with no order leaves both address lines unchanged.
            if (order != null) {
                // The title line is the departure address joined with a comma and a space, the
                // same as in the bundle rows.
                String firstLineOfAddressText = order.getAddressTitle(Order.AddressType.DEPARTURE, ", ");
                workAddressView.setText(firstLineOfAddressText);

                String secondLineOfAddressText = order.getAddressSubTitle();
                workAddressSubTitleView.setText(secondLineOfAddressText);
            }
        }
    }
}
