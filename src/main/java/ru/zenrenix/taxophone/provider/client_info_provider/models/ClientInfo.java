package ru.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * An account that the user's orders can be paid from: a company's (a legal entity) or a
 * family's, whose owner pays for its members.
 */
public class ClientInfo {
    @SerializedName("id")
    private int id;

    /** "entity", "family_owner" or "family_member". */
    @SerializedName("type")
    private String type;

    /** The family's account pays now. */
    @SerializedName("family_active")
    private boolean familyActive;

    public int getId() {
        return id;
    }

    public boolean isLegalEntity() {
        return "entity".equals(type);
    }

    public boolean isFamilyOwner() {
        return "family_owner".equals(type);
    }

    public boolean isFamilyMember() {
        return "family_member".equals(type);
    }

    public boolean isFamilyActive() {
        return familyActive;
    }
}
