/*
 * Holds the inputs and the server answer for one order being set up: route stops, city,
 * requirements, comment, tariff, client name, favourite crew, start time and which payment kinds
 * are allowed. OrderUtils.fillOrderCreationState fills it from an order form, a creation response
 * and the shared managers, and callers then read it back through the getters. The error queries
 * and isEditMode all read creatingData, so they can only give true after setCreatingData has
 * stored a non-null answer. The date is never null: the constructor sets the current time, and
 * setDate replaces null with the current time.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.Date;
import java.util.List;

import crew.Crew;

import address.AddressInfo;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderCreationState {
    private int cityId;
    private String vtmKey;
    private String sourceName;
    private Date date;
    private OrderForCreatingResponse.Data creatingData;
    private List<AddressInfo> stops;
    private String clientName;
    private List<Requirement> requirements;
    private String comment;
    private String tariffName;
    private Crew favourite;
    /**
     * Set by OrderUtils from the answer's canCreateOrder flag, which stores false when the answer
     * has no data.
     */
    private boolean canCreate;
    private boolean qrAllowed;
    private boolean cashAllowed;
    private boolean cardAllowed;
    private boolean bonusAllowed;

    public OrderCreationState() {
        date = new Date();
    }

    public boolean isEmpty() {
        // Date, favourite and canCreate are left out, so a fresh object counts as empty even
        // though its date is set; a cityId of 0 counts as unset.
        return sourceName == null && vtmKey == null && cityId == 0 && stops == null && comment == null &&
                tariffName == null && clientName == null && requirements == null && creatingData == null &&
                !cashAllowed && !cardAllowed && !qrAllowed && !bonusAllowed;
    }

    public void setReserved(String reserved) {
    }

    public int getCityId() {
        return cityId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getComment() {
        return comment;
    }

    public String getClientName() {
        return clientName;
    }

    public List<AddressInfo> getStops() {
        return stops;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Crew getFavourite() {
        return favourite;
    }

    public boolean isQrAllowed() {
        return qrAllowed;
    }

    public String getTariffName() {
        return tariffName;
    }

    public boolean isCashAllowed() {
        return cashAllowed;
    }

    public boolean isCardAllowed() {
        return cardAllowed;
    }

    public boolean isBonusAllowed() {
        return bonusAllowed;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public void setQrAllowed(boolean qrAllowed) {
        this.qrAllowed = qrAllowed;
    }

    public void setCashAllowed(boolean cashAllowed) {
        this.cashAllowed = cashAllowed;
    }

    public void setCardAllowed(boolean cardAllowed) {
        this.cardAllowed = cardAllowed;
    }

    public void setBonusAllowed(boolean bonusAllowed) {
        this.bonusAllowed = bonusAllowed;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setStops(List<AddressInfo> stops) {
        this.stops = stops;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setFavourite(Crew favourite) {
        this.favourite = favourite;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date != null ? date : new Date();
    }
    public boolean isCanCreate() {
        return canCreate;
    }

    public void setCreatingData(OrderForCreatingResponse.Data creatingData) {
        this.creatingData = creatingData;
    }

    public void setCanCreate(boolean canCreate) {
        this.canCreate = canCreate;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * Each error query compares the single errorSource of the stored answer, so at most one of
     * them is true at a time, and all are false before an answer is stored.
     */
    public boolean hasAttributesError() {
        return creatingData != null &&
                creatingData.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
    }

    public boolean hasClientError() {
        return creatingData != null &&
                creatingData.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
    }

    public boolean hasCrewGroupError() {
        return creatingData != null &&
                creatingData.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
    }

    public boolean hasDestinationAddressError() {
        return creatingData != null &&
                creatingData.errorSource == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
    }

    public boolean hasSourceAddressError() {
        return creatingData != null &&
                creatingData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
    }

    public boolean hasSourceTimeError() {
        return creatingData != null &&
                creatingData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
    }

    /** The answer is about a live order being changed, not a new one. */
    public boolean isEditMode() {
        // Needs a stored answer with a positive orderId and a false canCreate: orderId 42 with
        // canCreate false gives true, while orderId 0 or canCreate true gives false.
        return creatingData != null && creatingData.orderId > 0 && !canCreate;
    }

    /** The order costs nothing: the bonuses pay it all. */
    public boolean isFree() {
        // Bonus must be allowed and cash, card and QR all disallowed: bonus alone gives true,
        // while bonus plus cash gives false.
        return bonusAllowed && !cashAllowed && !cardAllowed && !qrAllowed;
    }
}
