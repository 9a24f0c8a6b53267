package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A tariff: the kind of crew that an order asks for.
 */
public class CrewType {
    @SerializedName("id")
    private Integer id;

    public Integer getId() {
        return id;
    }
}
