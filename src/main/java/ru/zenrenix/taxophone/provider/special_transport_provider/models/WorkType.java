package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A kind of work that special transport is ordered for; equal by id.
 */
public class WorkType {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WorkType && ((WorkType) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
