package cost;

import com.google.gson.annotations.SerializedName;

/**
 * An order's cost as the server counts it.
 */
public class OrderCostInfo {
    @SerializedName("cost")
    private double cost;

    public double getCost() {
        return cost;
    }
}
