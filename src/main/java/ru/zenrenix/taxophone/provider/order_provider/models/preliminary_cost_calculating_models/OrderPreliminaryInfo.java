package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The server's price estimate of a draft order: a cost for each tariff of the city.
 */
public class OrderPreliminaryInfo {

    /**
     * Whether a tariff's price is raised or lowered at the moment.
     */
    public enum TariffKind {
        @SerializedName("normal") NORMAL,
        @SerializedName("increased") INCREASED,
        @SerializedName("reduced") REDUCED
    }

    public static class Cost {
        @SerializedName("crew_type_id")
        private int crewTypeId;

        @SerializedName("cost")
        private double cost;

        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;

        @SerializedName("tariff_comment")
        private String tariffComment;

        public double getCost() {
            return cost;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        public String getTariffComment() {
            return tariffComment;
        }
    }

    @SerializedName("costs")
    private List<Cost> costs = new ArrayList<>();

    @SerializedName("crews")
    private List<crew.Crew> crews;

    /**
     * The tariff's cost; a zero cost when the estimate has none for it.
     */
    public Cost getCostFor(CrewType crewType) {
        for (Cost cost : costs) {
            if (cost.crewTypeId == crewType.getId()) {
                return cost;
            }
        }
        return new Cost();
    }

    /**
     * The free crews near the pickup, of the tariff asked about.
     */
    public List<crew.Crew> getCrews() {
        return crews;
    }
}
