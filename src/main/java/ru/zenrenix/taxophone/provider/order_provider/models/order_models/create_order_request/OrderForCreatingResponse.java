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

    /** The codes of the refusals that the ride screen tells apart. */
    public static final int CREW_BUSY = 201;
    public static final int CREW_LIMIT_REACHED = 202;
    public static final int INSUFFICIENT_FUNDS = 203;
    public static final int PAYMENT_ERROR = 204;
    public static final int DATA_ERROR = 205;
    public static final int FINISH_REQUIRED = 206;
    public static final int CONFIRMATION_REQUIRED = 207;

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

    /** The order was made: a crew is to take it. */
    public boolean isCrewAvailable() {
        return isSuccessful();
    }

    public boolean isCrewBusy() {
        return code == CREW_BUSY;
    }

    public boolean isCrewLimitReached() {
        return code == CREW_LIMIT_REACHED;
    }

    public boolean isInsufficientFunds() {
        return code == INSUFFICIENT_FUNDS;
    }

    public boolean isPaymentError() {
        return code == PAYMENT_ERROR;
    }

    public boolean isDataError() {
        return code == DATA_ERROR;
    }

    /** The user's earlier order is to end before a new one. */
    public boolean isFinishRequired() {
        return code == FINISH_REQUIRED;
    }

    /** The order's price is to be accepted first. */
    public boolean isConfirmationRequired() {
        return code == CONFIRMATION_REQUIRED;
    }

    /** A refusal that no other case names. */
    public boolean isError() {
        return code != 0 && (code < CREW_BUSY || code > CONFIRMATION_REQUIRED);
    }
}
