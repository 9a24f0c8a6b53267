/*
 * Builds the body of a price-estimate request, which Gson turns into JSON by the serialized names.
 * The constructor fills in the city, the tariff and the address list from the order form. The
 * caller may then set whether the pickup time should be estimated.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;

/**
 * What the server estimates a price from: the city, the route from the departure through its
 * stops, and the tariff.
 */
public class OrderPreliminaryCostRequest {
    @SerializedName("city_id")
    private int cityId;

    @SerializedName("crew_type_id")
    private Integer crewTypeId;

    @SerializedName("addresses")
    private List<AddressInfo> addresses = new ArrayList<>();

    @SerializedName("need_estimated_source_time")
    private boolean needEstimatedSourceTime;

    public OrderPreliminaryCostRequest(int cityId, AddressInfo departure, OrderForm form) {
        this.cityId = cityId;
        crewTypeId = form.getCrewType() != null ? form.getCrewType().getId() : null;
        // Without a departure no address goes in, not even the stops, so isDepartureExists then
        // returns false.
        if (departure != null) {
            addresses.add(departure);
            for (AddressInfo stop : form.getAddresses()) {
                // Null or empty stops are dropped, so after the departure the list holds only
                // filled addresses.
                if (stop != null && !stop.isEmpty()) {
                    addresses.add(stop);
                }
            }
        }
    }

    public boolean isDepartureExists() {
        return !addresses.isEmpty();
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }
}
