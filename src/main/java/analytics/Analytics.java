/*
 * Turns user actions into named events, each with an optional Bundle of parameters, and writes
 * them to the Android log under the Analytics tag; nothing here sends them over the network. A
 * single instance lives in the SessionCache and is made on first use by getInstance. Every event
 * passes at once through logEvent, except the crew-choice source: setEventSource stores it and
 * flush later logs it once as on_crew_select.
 */
package analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import session.SessionCache;
import screens.ScreenName;

/**
 * The app's analytics: events and screens, logged locally.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Holds only the latest source: a second setEventSource before flush overwrites the first, and
     * only the second is logged.
     */
    private String m_eventSource;

    public static Analytics getInstance() {
        // The SessionCache creates the instance with the constructor reference on first request,
        // so every caller shares one pending event source.
        return SessionCache.getInstance().get(Analytics.class, Analytics::new);
    }

    public void logEvent(String event, Bundle params) {
        // The Bundle is written through its toString, so parameters appear in the log line after
        // the event name.
        Log.i(TAG, event + " " + params);
    }

    /**
     * Where the user chose the crew, sent with the next flush.
     */
    public void setEventSource(String source) {
        m_eventSource = source;
    }

    /**
     * Sends what is kept: the source of a choice; the events are logged at once.
     */
    public void flush() {
        // With no stored source, flush logs nothing, so calling it repeatedly is harmless.
        if (m_eventSource != null) {
            Bundle params = new Bundle();
            params.putString("source", m_eventSource);
            // Cleared before logging, so the same choice is logged once even if flush runs again.
            m_eventSource = null;
            logEvent("on_crew_select", params);
        }
    }

    public void onMapSourceSelected() {
        logEvent("on_map_address_select", new Bundle());
    }

    public void logNewFavorite() {
        logEvent("on_new_favorite", new Bundle());
    }

    public void logFavoriteTab() {
        logEvent("on_favorite_tab", new Bundle());
    }

    public void logMapSearchTab() {
        logEvent("on_map_search_tab", new Bundle());
    }

    public void trackStopAdded() {
        logEvent("on_stop_added", new Bundle());
    }

    public void logStopMoved() {
        logEvent("on_stop_moved", new Bundle());
    }

    public void logStopRemoved() {
        logEvent("on_stop_removed", new Bundle());
    }

    public void trackWhereClick() {
        logEvent("on_where_click", new Bundle());
    }

    public void trackAddressesEditing() {
        logEvent("on_addresses_editing", new Bundle());
    }

    public void trackAddressesEdit() {
        logEvent("on_addresses_edit", new Bundle());
    }

    public void logTrackListOpened() {
        logEvent("on_track_list_open", new Bundle());
    }

    public void logTrackListBack() {
        logEvent("on_track_list_back", new Bundle());
    }

    public void logCrewTypeDetailsOpen() {
        logEvent("on_crew_type_details_open", new Bundle());
    }

    public void logTemplateEdit() {
        logEvent("on_template_edit", new Bundle());
    }

    /**
     * Logs whether the last tariff choice changed the tariff.
     */
    public void setCrewTypeChanged(boolean changed) {
        // Unlike the event source, this parameter goes out at once rather than waiting for flush.
        Bundle params = new Bundle();
        params.putBoolean("changed", changed);
        logEvent("crew_type_changed", params);
    }

    public void onTrackViewed() {
        logEvent("on_orders_history_track", new Bundle());
    }

    public void onDriverBlacklisted() {
        logEvent("on_driver_blacklisted", new Bundle());
    }

    public void onDriverFavorited() {
        logEvent("on_driver_favorited", new Bundle());
    }

    public void onRatingSet(int rating) {
        Bundle params = new Bundle();
        params.putInt("rating", rating);
        logEvent("on_rating_set", params);
    }

    public void trackPaymentOptionsOpened() {
        logEvent("on_payment_options_open", new Bundle());
    }

    public void logPaymentOptionsShown() {
        logEvent("on_payment_options_shown", new Bundle());
    }

    /**
     * The user's count of saved cards.
     */
    public void setCardsCount(int count) {
        // Logged on each call, so the count shows up as many times as it is set, not just once.
        Bundle params = new Bundle();
        params.putInt("count", count);
        logEvent("cards_count", params);
    }

    public void trackCardAdded() {
        logEvent("on_card_added", new Bundle());
    }

    public void trackGooglePaySelected() {
        logEvent("on_google_pay_selected", new Bundle());
    }

    public void logPaymentSucceeded() {
        logEvent("on_payment_success", new Bundle());
    }

    public void logOrderCompleted() {
        logEvent("on_order_completed", new Bundle());
    }

    public void logOrderCancelled() {
        // The event name says closed although the method speaks of cancelling, so cancellations
        // appear in the log as on_order_closed.
        logEvent("on_order_closed", new Bundle());
    }

    public void logSharingShown() {
        logEvent("on_sharing_shown", new Bundle());
    }

    /**
     * The user's answer to the rate-the-app dialog.
     */
    public void logRateAppAnswer(String answer) {
        Bundle params = new Bundle();
        params.putString("answer", answer);
        logEvent("on_rate_app_answer", params);
    }

    public void logScreen(Activity activity, ScreenName screen, Class<?> screenClass, Bundle params) {
        // The enum constant is lowercased and joined with the screen class's simple name: a
        // constant MAIN with a class OrderActivity gives "screen_main OrderActivity".
        logEvent("screen_" + screen.name().toLowerCase() + " " + screenClass.getSimpleName(), params);
    }

    /**
     * The user told the driver who came that they are coming.
     */
    public void logCrewArrived() {
        logEvent("on_crew_arrived", new Bundle());
    }

    public void logAccelerate() {
        logEvent("on_accelerate", new Bundle());
    }

    /**
     * The ride screen showed that the order ended.
     */
    public void sendCrewSelectedEvent() {
        logEvent("on_crew_selected", new Bundle());
    }

    public void logOrderFinished() {
        logEvent("on_order_finished", new Bundle());
    }

    /**
     * Stops following the order that was followed: its tracking ends.
     */
    public void resetTracking() {
        // Only an event is logged; no tracking state is held in this class.
        logEvent("order_tracking_reset", new Bundle());
    }

    /**
     * Forgets the order's state that was logged last.
     */
    public void resetState() {
        logEvent("order_state_reset", new Bundle());
    }

    /**
     * Logs the cost of the order that was followed.
     */
    public void setCost(double cost) {
        // The cost goes in as a double under "cost", logged at once with no rounding.
        Bundle params = new Bundle();
        params.putDouble("cost", cost);
        logEvent("order_cost", params);
    }

    public void logOpenAddressEdit() {
        logEvent("open_address_edit", new Bundle());
    }

    public void logPartnerSelected() {
        logEvent("partner_selected", new Bundle());
    }

    public void logFramePartnerSelected() {
        logEvent("frame_partner_selected", new Bundle());
    }

    public void logCodeClosed() {
        logEvent("code_closed", new Bundle());
    }
}
