/*
 * Lists the special vehicles assigned to an order, one row per crew assignment, with type name and
 * icon, availability, a start–finish time range and a remove button. setItems copies the given
 * assignments into the adapter's own list and rebinds every row; each holder reads its item back
 * by position. Editing is gated by the spec-transport settings from AppConfig, which decide
 * whether the remove button shows and whether taps reach the listener. Times are shifted into the
 * order's time zone before formatting, and a missing start or finish is filled from the order time
 * and the configured duration.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import recycler.BaseRecyclerAdapter;
import formatting.DateFormatter;
import crew.Crew;
import helpers.TimeFormatter;
import orders.OrderManager;
import config.AppConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewAssignment;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecTransportConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecTransportSettings;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class SpecTransportAdapter extends BaseRecyclerAdapter<SpecTransportAdapter.SpecTransportViewHolder> {

    /**
     * Receives row taps; the adapter calls it only when the settings say the list is editable.
     */
    public interface SpecTransportListener {
        void onTimeClicked(CrewAssignment crewAssignment);
        void onRemoveClicked(CrewAssignment crewAssignment);
    }

    /**
     * May stay null; both click paths check it before calling.
     */
    private SpecTransportAdapter.SpecTransportListener listener;

    private static final String timeRangeFormat;

    /**
     * Owned by the adapter; setItems replaces its contents, never the list object.
     */
    private final List<CrewAssignment> items = new ArrayList<>();

    static {
        Context context = TaxophoneApplication.instance();

        // Built once at class load from the application's strings: a start label with %1$s, a line
        // break, then a finish label with %2$s; bindTimeStatus fills it with two formatted times.
        timeRangeFormat =
                context.getString(R.string.sp_trans_time_group_start_time) + " %1$s\n"
                + context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    /**
     * Hides the progress bar whether the icon loads or fails; returning false lets Glide go on to
     * set the image or error drawable itself.
     */
    private RequestListener<Bitmap> createImageListener(final ProgressBar progressBar) {
        return new RequestListener<Bitmap>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

        };
    }

    // Image cache signature for the crew type icon; random when the type has no icon address
    static class CrewTypeKey implements Key {
        private final int hash;

        /**
         * Keyed by the icon address, so rows of the same type share cache entries; without an
         * address a random UUID makes the key unique.
         */
        CrewTypeKey(@Nullable CrewType crewType) {
            String crewTypeId;
            if (crewType != null && !TextUtils.isEmpty(crewType.getIconUrl())) {
                crewTypeId = crewType.getIconUrl();
            } else {
                crewTypeId = UUID.randomUUID().toString();
            }
            hash = crewTypeId.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest digest) {
            // The 4-byte hash sits at the start of a 32-byte buffer, the rest zero.
            digest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;

            // Equal when the hashes match, consistent with hashCode.
            if (o instanceof CrewTypeKey) {
                CrewTypeKey keyToCompare = (CrewTypeKey)o;
                result = hash == keyToCompare.hash;
            }

            return result;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public class SpecTransportViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar  techIconLoadBar;
        private final ImageView    techIcon;
        private final ImageView    techStatusIcon;
        private final TextView     techStatus;
        private final ImageButton  removeButton;
        private final TextView     techName;
        private final View         divider;
        private final TextView     timeStatus;
        private final View         timeStatusClickable;
        private final ImageView    setTimeIcon;

        /**
         * Without a current order form the date is returned unchanged; otherwise DateFormatter
         * moves it by the order's time-zone offset.
         */
        private Date applyTimeZone(@NonNull Date timeToConvert) {
            OrderManager orderController = OrderManager.getInstance();
            OrderForm order = orderController.getOrderForm();
            if (order != null) {
                DateFormatter dateFormatter = DateFormatter.getInstance();
                int timeZoneOffset = order.getTimeZoneOffset();
                Calendar timeWithZone = dateFormatter.toTimeZone(timeToConvert, timeZoneOffset);
                timeToConvert = timeWithZone.getTime();
            }
            return timeToConvert;
        }

        /**
         * The assignment is read from items using the position captured when the row was bound,
         * and setItems rebinds all rows. Null settings or a non-editable list ignore the tap.
         */
        private void onRemoveClick(@Nullable SpecTransportSettings settings, int position, @Nullable View v) {
            if (listener != null && settings != null && settings.isEditable()) {
                CrewAssignment item = items.get(position);
                listener.onRemoveClicked(item);
            }
        }

        /**
         * The brief highlight runs even with no listener set; the listener gets the item captured
         * at bind time.
         */
        private void onTimeStatusClick(@Nullable SpecTransportSettings settings, Context context, CrewAssignment item, View v) {
            if (settings != null && settings.isEditable()) {
                highlightTimeStatus(context);
                if (listener != null) {
                    listener.onTimeClicked(item);
                }
            }
        }

        private void setTimeStatusColor(int color) {
            timeStatus.setTextColor(color);
        }

        private void bindSetTimeIcon() {
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent));
        }

        private void bindTechName(@NonNull CrewType crewType) {
            // An empty title clears the text the view already had.
            if (!TextUtils.isEmpty(crewType.getTitle())) {
                techName.setText(crewType.getTitle());
            } else {
                techName.setText(null);
            }
        }

        /**
         * The active flag picks both icon tint and text: available in the default button colour,
         * unavailable in the heart colour.
         */
        private void bindAvailability(CrewAssignment item) {
            if (item.active) {
                Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_tech_available, R.color.spec_tech_btn_default);
                techStatusIcon.setImageDrawable(icon);
                techStatus.setText(R.string.special_transport_create_order_tech_available);
            } else {
                Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_tech_unavailable, R.color.enabled_heart_color);
                techStatusIcon.setImageDrawable(icon);
                techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        /**
         * The old icon is dropped first so a reused row does not show the previous type's icon
         * while loading. The remote icon skips the disk cache, and the type's local drawable
         * serves as placeholder; without an address that drawable is shown directly and the bar
         * hidden.
         */
        private void bindTechIcon(Context context, @NonNull CrewType crewType) {
            techIcon.setImageDrawable(null);
            if (!TextUtils.isEmpty(crewType.getIconUrl())) {
                techIconLoadBar.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .asBitmap()
                        .signature(new CrewTypeKey(crewType))
                        .load(crewType.getIconUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(Crew.getCrewTypeDrawable(crewType))
                        .listener(createImageListener(techIconLoadBar))
                        .into(techIcon);
            } else {
                techIconLoadBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(Crew.getCrewTypeDrawable(crewType));
            }
        }

        /**
         * Hidden unless settings exist and allow editing; the click listener is set either way,
         * and onRemoveClick checks the same settings again.
         */
        private void bindRemoveButton(int position) {
            AppConfig config = AppConfig.getInstance();
            final SpecTransportSettings settings = config.getSpecTransportSettings();
            removeButton.setVisibility(settings != null && settings.isEditable() ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(v -> onRemoveClick(settings, position, v));
        }

        /**
         * Settings are read at bind time and handed to the click handler, so a later settings
         * change applies only after a rebind.
         */
        private void bindTimeStatusClick(CrewAssignment item, Context context) {
            final AppConfig config = AppConfig.getInstance();
            final SpecTransportSettings settings = config.getSpecTransportSettings();
            timeStatusClickable.setOnClickListener(v -> onTimeStatusClick(settings, context, item, v));
        }

        /**
         * The time row shows when there are no settings or they allow editing, and is hidden with
         * its text cleared otherwise.
         */
        private void bindTimeStatus(CrewAssignment item) {
            final AppConfig config = AppConfig.getInstance();
            final SpecTransportSettings settings = config.getSpecTransportSettings();
            if (settings == null || settings.isEditable()) {
                timeStatus.setVisibility(View.VISIBLE);
                setTimeIcon.setVisibility(View.VISIBLE);
                setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_default_v, R.color.accent));

                // Both dates known: each is shifted to the order's zone and formatted into
                // timeRangeFormat.
                if (item.startDate != null && item.endDate != null) {
                    final String startTime = TimeFormatter.formatTime(applyTimeZone(item.startDate));
                    final String endTime = TimeFormatter.formatTime(applyTimeZone(item.endDate));
                    timeStatus.setText(String.format(timeRangeFormat, startTime, endTime));
                } else if (item.startDate == null && item.endDate == null) {
                    timeStatus.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    // Exactly one date known: a missing end becomes the order time plus the
                    // configured duration, a missing start becomes the order time. For an order at
                    // 10:00 with a 3-hour duration and only a start of 10:30, the range reads
                    // 10:30 to 13:00 before both get the same zone shift. Without an order form,
                    // config or order time the text is left as it was.
                    OrderManager orderController = OrderManager.getInstance();
                    final OrderForm order = orderController.getOrderForm();
                    final SpecTransportConfig transportConfig = AppConfig.getInstance().getSpecTransportConfig();
                    if (order != null && transportConfig != null) {
                        final Date baseOrderDatetime = order.getOrderTime();
                        if (baseOrderDatetime == null) {
                            return;
                        }

                        if (item.startDate != null) {
                            Calendar orderDatetimePlus = Calendar.getInstance();
                            orderDatetimePlus.setTime(baseOrderDatetime);
                            int hoursToAdd = transportConfig.getDurationHours();
                            orderDatetimePlus.add(Calendar.HOUR, hoursToAdd);
                            Date finishTime = orderDatetimePlus.getTime();
                            final String startTime = TimeFormatter.formatTime(applyTimeZone(item.startDate));
                            final String endTime = TimeFormatter.formatTime(applyTimeZone(finishTime));
                            timeStatus.setText(String.format(timeRangeFormat, startTime, endTime));
                        } else if (item.endDate != null) {
                            final String startTime = TimeFormatter.formatTime(applyTimeZone(baseOrderDatetime));
                            final String endTime = TimeFormatter.formatTime(applyTimeZone(item.endDate));
                            timeStatus.setText(String.format(timeRangeFormat, startTime, endTime));
                        }
                    }
                }
            } else {
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setVisibility(View.GONE);
                timeStatus.setText(null);
            }
        }

        /**
         * Text turns the primary colour and reverts to the secondary colour 100 ms later through a
         * callback posted on the view.
         */
        private void highlightTimeStatus(Context context) {
            final int highlightedColor = ContextCompat.getColor(context, R.color.primary_text_color);
            final int defaultColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            timeStatus.setTextColor(highlightedColor);
            timeStatus.postDelayed(() -> setTimeStatusColor(defaultColor), 100);
        }

        /**
         * The last row's divider is INVISIBLE rather than GONE, so it keeps its space.
         */
        private void bindDivider(int position) {
            if (items != null && items.size() > 0) {
                if (position != items.size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Looks up each child view once per holder; bind then uses these fields without further
         * lookups.
         */
        SpecTransportViewHolder(View itemView) {
            super(itemView);
            techIconLoadBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatus = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            techName = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatus = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * A row whose crew type is null gets no name or icon; the rest of the row is still bound.
         */
        void bind(final int position) {
            CrewAssignment item = items.get(position);
            if (item != null) {
                Context context = TaxophoneApplication.instance();
                CrewType crewType = item.crewType;
                if (crewType != null) {
                    bindTechName(crewType);
                    bindTechIcon(context, crewType);
                } else {
                    techName.setText(null);
                    // Cancels any icon load still pending from an earlier binding of this holder
                    // before the image is cleared.
                    Glide.with(context).clear(techIcon);
                    techIcon.setImageDrawable(null);
                    techIconLoadBar.setVisibility(View.GONE);
                }
                bindAvailability(item);
                bindTimeStatus(item);
                bindRemoveButton(position);
                bindDivider(position);
                // Runs after bindTimeStatus and replaces the arrow drawable that method set with
                // the options icon.
                bindSetTimeIcon();
                bindTimeStatusClick(item, context);
            }
        }
    }

    public SpecTransportAdapter() {}

    @Override
    public void onBindViewHolder(SpecTransportViewHolder holder, int position) {
        // Binding is by position alone; the holder reads the item from the adapter's list.
        holder.bind(position);
    }

    @Override
    public SpecTransportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spec_transport, parent, false);
        return new SpecTransportViewHolder(view);
    }

    /**
     * Copies the given items into the adapter's list, and null or empty input clears it; every row
     * is then rebound.
     */
    public void setItems(List<CrewAssignment> items) {
        if (items == null || items.isEmpty()) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(SpecTransportAdapter.SpecTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
