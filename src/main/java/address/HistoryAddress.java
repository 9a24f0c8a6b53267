package address;

import com.google.gson.annotations.SerializedName;

/**
 * An address of a past order: its details are the entrance, floor and apartment as one text,
 * "2/5/17"; an address that the service did not recognise has only its text.
 */
public class HistoryAddress extends Address {
    @SerializedName("details")
    private String details;

    @SerializedName("recognized")
    private boolean recognized;

    public HistoryAddress(String title) {
        super(title);
    }

    public String getDetails() {
        return details;
    }

    public boolean isRecognized() {
        return recognized;
    }
}
