/*
 * Shows order bundles in a RecyclerView, one row per bundle, through the inner view holder. bind
 * takes the bundle at the row position and fills in, in turn, the number-and-state label, a date
 * header, the transport name, the first order's departure address and the duration, then reports
 * the row to the base adapter. The header date is parsed from the bundle's ISO start string and
 * shifted to the bundle's time offset before it is formatted. The transport name and the choice to
 * hide the duration both depend on the special transports held in AppConfig.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import formatting.DateFormatter;
import config.AppConfig;

public class OrderBundlesAdapter extends BaseRecyclerAdapter<OrderBundlesAdapter.OrderBundleViewHolder> {
    /**
     * Starts empty; setBundles swaps in the caller's list by reference, and a null list makes
     * getItemCount return 0.
     */
    private List<OrderBundle> bundles = new ArrayList<>();

    @Override
    public void onBindViewHolder(OrderBundleViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public OrderBundleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundles, parent, false);
        return new OrderBundleViewHolder(view);
    }

    public void setBundles(List<OrderBundle> bundles) {
        // Nothing is notified here, so the RecyclerView only sees the new list after the caller
        // triggers a refresh.
        this.bundles = bundles;
    }

    @Override
    public int getItemCount() {
        return bundles == null ? 0 : bundles.size();
    }

    class OrderBundleViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView stateView;
        private final TextView dateTimeHeaderView;
        private final TextView workNameView;
        private final TextView workAddressView;
        private final TextView workAddressSubTitleView;
        private final TextView workDurationView;

        OrderBundleViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            stateView = itemView.findViewById(R.id.state);
            dateTimeHeaderView = itemView.findViewById(R.id.date_time_header);
            workNameView = itemView.findViewById(R.id.work_name);
            workAddressView = itemView.findViewById(R.id.work_address_title);
            workAddressSubTitleView = itemView.findViewById(R.id.work_address_sub_title);
            workDurationView = itemView.findViewById(R.id.work_duration);
        }

        void bind(int position) {
            // The position comes from the RecyclerView, so it must be within the list that
            // getItemCount measured.
            final OrderBundle bundle = bundles.get(position);

            // For a null bundle every field keeps whatever a previously bound bundle left in this
            // recycled holder.
            if (bundle != null) {
                bindState(bundle);
                bindDateTime(bundle);
                bindWorkName(bundle);
                bindAddress(bundle);
                bindDuration(bundle);
            }

            // Runs for every position, including one with a null bundle, so the base adapter
            // always gets the row's root view.
            OrderBundlesAdapter.this.onItemViewBound(rootView, position);
        }

        private void bindDateTime(OrderBundle bundle) {
            final Context context = TaxophoneApplication.instance();

            // A null or empty start date clears the header and removes it from the layout instead
            // of showing a stale value.
            if (!TextUtils.isEmpty(bundle.getStartDate())) {
                Calendar calendar = utils.DateUtils.parseIso(bundle.getStartDate());

                LocaleManager localeManager = LocaleManager.getInstance();
                Locale locale = localeManager.getLocale();

                // Both formatters use the app's chosen locale and are built anew on each bind; the
                // header receives the date text first and the time text second.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

                final Resources resources = context.getResources();
                final String format = resources.getString(R.string.special_transport_state_view_header);
                // The parsed instant is moved to the bundle's time offset, so the header shows
                // that offset's wall-clock time rather than the device's.
                final Date dateTime = computeDisplayDate(bundle, calendar.getTime());
                dateTimeHeaderView.setText(String.format(format, dateFormat.format(dateTime), timeFormat.format(dateTime)));
                dateTimeHeaderView.setVisibility(View.VISIBLE);
            } else {
                dateTimeHeaderView.setText(null);
                dateTimeHeaderView.setVisibility(View.GONE);
            }
        }

        private Date computeDisplayDate(final OrderBundle bundle, final Date date) {
            // When either input is null the current moment is shown instead of failing.
            if (bundle == null || date == null) return new Date();
            final DateFormatter dateFormatter = DateFormatter.getInstance();
            final Calendar calendar = dateFormatter.toTimeZone(date, bundle.getTimeOffset());
            return calendar.getTime();
        }

        private boolean isDurationHidden(OrderBundle bundle) {
            // A null bundle counts as not hidden.
            if (bundle == null) return false;
            final AppConfig appConfig = AppConfig.getInstance();
            final SpecialTransport orderTransport = appConfig.findSpecialTransport(bundle);

            // A bundle whose transport is not found in the config always shows its duration.
            if (orderTransport != null) {
                final boolean isTransportSelected = orderTransport.isSelected();
                final boolean isOrderStateNew = bundle.getState() == OrderBundle.State.NEW;
                // Hidden only when both hold: the transport is not selected and the bundle is
                // still NEW; a selected transport, or any state other than NEW, keeps the duration
                // visible.
                return !isTransportSelected && isOrderStateNew;
            } else {
                return false;
            }
        }

        private void bindDuration(OrderBundle bundle) {
            if (this.isDurationHidden(bundle)) {
                workDurationView.setVisibility(View.GONE);
            } else {
                final Context context = TaxophoneApplication.instance();

                final Resources resources = context.getResources();
                final String format = resources.getString(R.string.special_transport_state_duration);

                // The duration is passed to the format string as a whole number of minutes.
                final int durationInMinutes = bundle.getDuration();
                workDurationView.setText(String.format(format, durationInMinutes));
                workDurationView.setVisibility(View.VISIBLE);
            }
        }

        private void bindWorkName(OrderBundle bundle) {
            AppConfig appConfig = AppConfig.getInstance();
            List<SpecialTransport> specialTransports = appConfig.getSpecialTransports();

            if (specialTransports != null) {
                SpecialTransport orderTransport = null;
                long transportID = bundle.getTransportId();

                // A linear scan that stops at the first transport whose ID equals the bundle's
                // transport ID.
                for (SpecialTransport transport : specialTransports) {
                    if (transport.getId() == transportID) {
                        orderTransport = transport;
                        break;
                    }
                }

                // If no transport matches, or the config list is null, the name view keeps its
                // earlier text.
                if (orderTransport != null) {
                    workNameView.setText(orderTransport.getName());
                }
            }
        }

        private void bindAddress(OrderBundle bundle) {
            List<Order> orders = bundle.getOrders();

            // Only the first order of the bundle supplies the address; a bundle with no orders
            // leaves both address lines unchanged.
            if (orders != null && !orders.isEmpty()) {
                Order order = orders.get(0);

                if (order != null) {
                    // The departure address is joined with a comma and a space to form the title
                    // line.
                    String firstLineOfAddressText = order.getAddressTitle(Order.AddressType.DEPARTURE, ", ");
                    workAddressView.setText(firstLineOfAddressText);

                    String secondLineOfAddressText = order.getAddressSubTitle();
                    workAddressSubTitleView.setText(secondLineOfAddressText);
                }
            }
        }

        private void bindState(OrderBundle bundle) {
            final LocaleManager localeManager = LocaleManager.getInstance();
            final Locale locale = localeManager.getLocale();
            // Produces "№" followed by the number, a space and the state name, for example "№42"
            // plus the state for bundle 42; the number is formatted with the app locale.
            final String label = String.format(locale, "№%d %s", bundle.getNumber(), bundle.getStateName());
            stateView.setText(label);
        }
    }
}
