package referral;

import com.google.gson.annotations.SerializedName;

/**
 * The friend's code that the user joined with, active until the user's first ride ends.
 */
public class ReferralInfo {
    @SerializedName("code")
    private String code;

    @SerializedName("active")
    private boolean active;

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }
}
