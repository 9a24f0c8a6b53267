/*
 * Maps an order from JSON through Gson, taking only fields marked @Expose under their snake_case
 * names, and classifies its state string. getStatusText turns a state into a display string from
 * the application's resources. isAborted, isFinal and isCompleted look the state up in fixed
 * lists, where the final list is the completed list plus the aborted one. Two orders are the same
 * when their ids match, and items are not part of the JSON but arrive only through setItems.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import crew.Crew;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import xh.OrderItem;

public class SpecialTransportOrder {
    @Expose
    @SerializedName("order_id")
    private long orderId;

    @Expose
    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("crew_info")
    private Crew crewInfo;

    /**
     * -1 stays when the JSON has no duration. hasDuration is false for 0 and for -1, so -1 does not
     * count as having a duration.
     */
    @Expose
    @SerializedName("duration_minutes")
    private int durationMinutes = -1;

    private List<OrderItem> items;

    public static String getStatusText(String state) {
        // This id is kept only when state is null; any non-null state, known or not, replaces it.
        int id = R.string.sp_trans_new_order_status_msg;
        if (state != null) {
            switch (state) {
                case "waiting_confirm":
                case "in_queue":
                case "new":
                // Unknown states land here together with the three listed ones and read as new.
                default:
                    id = R.string.special_transport_work_status_new;
                    break;
                case "crew_assigned":
                    id = R.string.special_transport_work_status_assigned;
                    break;
                case "crew_at_place":
                    id = R.string.special_transport_work_status_at_place;
                    break;
                case "client_inside":
                    id = R.string.special_transport_work_status_client_inside;
                    break;

                // Falls through to the finished text, the same as calc_completed and finished.
                case "pay_type_defined":

                case "calc_completed":
                case "finished":
                    id = R.string.special_transport_work_status_client_finished;
                    break;
                case "driver_refused":
                case "aborted":
                    id = R.string.special_transport_work_status_client_aborted;
                    break;
            }
        }
        // Depends on the application instance being available at the time of the call.
        return TaxophoneApplication.instance().getResources().getString(id);
    }

    /**
     * Each call builds a fresh unmodifiable list.
     */
    private static List<String> getAbortedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("aborted");
            add("driver_refused");
        }});
    }

    /**
     * Holds every completed and every aborted state, so isFinal is true whenever isCompleted or
     * isAborted is.
     */
    private static List<String> getFinalStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    private static List<String> getCompletedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
        }});
    }

    public Crew getCrewInfo() {
        return crewInfo;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getSourceTime() {
        return sourceTimeIso8601;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || SpecialTransportOrder.class != obj.getClass()) return false;
        SpecialTransportOrder order = (SpecialTransportOrder) obj;
        // Only orderId decides; state, crew, duration and items are ignored.
        return orderId == order.orderId;
    }

    public OrderItem[] getItems() {
        // Returns a new array rather than the list itself, so writes to it do not reach items.
        return items == null ? null : items.toArray(new OrderItem[0]);
    }

    public boolean hasDuration() {
        return durationMinutes > 0;
    }

    @Override
    public int hashCode() {
        // Both branches depend only on orderId, so equal orders get equal hashes. From N on,
        // Long.hashCode folds the high 32 bits into the low ones, while below N the cast drops
        // them. For example, orderId 4294967296 gives 1 with the first branch and 0 with the
        // second.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Long.hashCode(orderId) : (int) orderId;
    }

    public boolean isAborted() {
        // TextUtils.isEmpty covers both null and "", so a missing state is never aborted; isFinal
        // and isCompleted apply the same guard.
        return !TextUtils.isEmpty(state)
                && getAbortedStates().contains(state);
    }

    public boolean isFinal() {
        return !TextUtils.isEmpty(state)
                && getFinalStates().contains(state);
    }

    public boolean isCompleted() {
        return !TextUtils.isEmpty(state)
                && getCompletedStates().contains(state);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }
}
