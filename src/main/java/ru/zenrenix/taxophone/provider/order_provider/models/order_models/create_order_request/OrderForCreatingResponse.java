package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a new order: the order's id, or why it can't be made and which part of
 * the form the refusal is about.
 */
public class OrderForCreatingResponse {
    /**
     * The part of the order that the server refused.
     */
    public enum ErrorSource {
        @SerializedName("source_address") SOURCE_ADDRESS,
        @SerializedName("destination_address") DESTINATION_ADDRESS,
        @SerializedName("source_time") SOURCE_TIME,
        @SerializedName("client") CLIENT,
        @SerializedName("crew_group") CREW_GROUP,
        @SerializedName("attributes") ATTRIBUTES
    }

    public static class Data {
        @SerializedName("order_id")
        public long orderId;
        @SerializedName("can_create_order")
        public boolean canCreateOrder;
        @SerializedName("error_source")
        public ErrorSource errorSource;
    }

    @SerializedName("code")
    public int code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public Data data;

    public boolean isSuccessful() {
        return code == 0 && data != null;
    }

    public String getMessage() {
        return message;
    }
}
