/*
 * Names the providers a found address may come from; Gson maps each constant to and from its
 * serialized name.
 */
package search;

import com.google.gson.annotations.SerializedName;

/**
 * Where a found address comes from.
 */
public class AddressSourceType {
    public enum ProviderType {
        @SerializedName("taxi_master") TAXI_MASTER,
        @SerializedName("local") LOCAL,
        @SerializedName("google") GOOGLE,
        @SerializedName("2gis") DOUBLE_GIS
    }
}
