package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The feedback that the user left on a ride: the stars, the text, the requirements answered and
 * the photos sent.
 */
public class Feedback {
    @SerializedName("rating")
    private int rating;

    @SerializedName("comment")
    private String comment;

    @SerializedName("attributes")
    private List<Attributes> attributes;

    @SerializedName("photos")
    private List<Photos> photos;

    /**
     * A requirement of the tariff that the feedback answered.
     */
    public static class Attributes {
        @SerializedName("id")
        private int id;

        public int getId() {
            return id;
        }
    }

    /**
     * A photo of the feedback by its number; one the server has not kept is not available.
     */
    public static class Photos {
        @SerializedName("number")
        private int number;

        @SerializedName("available")
        private boolean available;

        public int getNumber() {
            return number;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    public List<Photos> getPhotos() {
        return photos;
    }
}
