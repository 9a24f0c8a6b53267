package ec;

import com.google.gson.annotations.SerializedName;

/**
 * The referral code that the user joined with, as the profile gives it.
 */
public class ReferralInfo {
    @SerializedName("code")
    private String code;

    /** The code still brings its bonus. */
    @SerializedName("active")
    private boolean active;

    public String getCode() {
        return code;
    }

    public boolean isActive() {
        return active;
    }
}
