package ru.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * An account that the user orders on, as the server gives it: the user's own ("personal"), a
 * family's ("family", paid by its owner) or a company's ("business"), its balance and what it
 * allows.
 */
public class ClientInfo {
    @SerializedName("id")
    private int id;

    /** "personal", "family" or "business". */
    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;

    @SerializedName("account_id")
    private String accountId;

    /** The phone of the family's owner, who pays. */
    @SerializedName("owner_id")
    private String ownerId;

    /** The family's account pays now. */
    @SerializedName("family_active")
    private boolean familyActive;

    @SerializedName("balance")
    private double balance;

    /** The lowest the balance may go; shown when min_limit_shown. */
    @SerializedName("min_limit")
    private double minLimit;

    @SerializedName("min_limit_shown")
    private boolean minLimitShown;

    @SerializedName("balance_visible")
    private boolean balanceVisible;

    /** The balance may pay for orders. */
    @SerializedName("cashless_allowed")
    private boolean cashlessAllowed;

    /** Nothing but cash may pay, as while the user owes for a ride. */
    @SerializedName("payment_restricted")
    private boolean paymentRestricted;

    @SerializedName("bonus_allowed")
    private boolean bonusAllowed;

    @SerializedName("can_add_cards")
    private boolean canAddCards;

    @SerializedName("cards")
    private List<PaymentCard> cards;

    /** The card that the account pays with, and its family owner's card for a family's. */
    @SerializedName("card_id")
    private String cardId;

    /** "corporate" for one of the company's cards, else one the user saved. */
    @SerializedName("card_type")
    private String cardType;

    @SerializedName("family_card_id")
    private String familyCardId;

    @SerializedName("description")
    private String description;

    /** The bonuses: the most an order may take, the step they go by, and the least kept. */
    @SerializedName("bonus_payment_limit")
    private double bonusPaymentLimit;

    @SerializedName("bonus_max")
    private double bonusMax;

    @SerializedName("bonus_max_shown")
    private boolean bonusMaxShown;

    @SerializedName("bonus_round_step")
    private double bonusRoundStep;

    @SerializedName("bonus_step_shown")
    private boolean bonusStepShown;

    @SerializedName("bonus_min_limit")
    private double bonusMinLimit;

    /**
     * Who an account is for: a person (or family) or a company.
     */
    public enum ClientType {
        INDIVIDUAL,
        ENTITY
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public double getBalance() {
        return balance;
    }

    public double getMinLimit() {
        return minLimit;
    }

    public boolean isPersonal() {
        return "personal".equals(type);
    }

    public boolean isFamily() {
        return "family".equals(type);
    }

    public boolean isBusiness() {
        return "business".equals(type);
    }

    /**
     * A company's account.
     */
    public boolean isCorporate() {
        return isBusiness();
    }

    /**
     * A person's account: the user's own or a family's.
     */
    public boolean isIndividual() {
        return isPersonal() || isFamily();
    }

    /**
     * A family's account that its owner pays.
     */
    public boolean isFamilyMember() {
        return isFamily() && ownerId != null;
    }

    /**
     * A family's account that the user owns and pays.
     */
    public boolean isFamilyOwner() {
        return isFamily() && ownerId == null;
    }

    public boolean isFamilyActive() {
        return familyActive;
    }

    public boolean isBalanceVisible() {
        return balanceVisible;
    }

    public boolean isCashlessAllowed() {
        return cashlessAllowed;
    }

    public boolean isCashlessAvailableShown() {
        return balanceVisible && cashlessAllowed;
    }

    public boolean isMinLimitShown() {
        return minLimitShown;
    }

    public boolean isPaymentRestricted() {
        return paymentRestricted;
    }

    public boolean isBonusAllowed() {
        return bonusAllowed;
    }

    public boolean canAddCards() {
        return canAddCards;
    }

    /**
     * A company's account may pay from the person's balance too.
     */
    public boolean isIndividualBalanceAllowed() {
        return isCorporate() && cashlessAllowed;
    }

    public boolean hasCorporateCards() {
        return isCorporate() && cards != null && !cards.isEmpty();
    }

    public List<PaymentCard> getCards() {
        return cards != null ? cards : new ArrayList<>();
    }

    /**
     * The bonuses of the user, which any of their accounts can pay with.
     */
    public double getBonusBalance() {
        return auth.AuthManager.getInstance().getBonuses();
    }

    public boolean hasBonuses() {
        return isBonusAllowed() && getBonusBalance() > 0;
    }

    public ClientType getClientType() {
        return isBusiness() ? ClientType.ENTITY : ClientType.INDIVIDUAL;
    }

    public String getAccountDescription() {
        return description;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardType() {
        return cardType;
    }

    public String getFamilyCardId() {
        return familyCardId;
    }

    /**
     * The account pays with its own card.
     */
    public boolean isCardPaymentAllowed() {
        return cardId != null;
    }

    /**
     * A family account can be made for the user's own account.
     */
    public boolean isFamilyAllowed() {
        return isPersonal() && clients.ClientManager.getInstance().isFamilyEnabled();
    }

    /**
     * The user has a family account.
     */
    public boolean hasFamily() {
        for (ClientInfo client : clients.ClientManager.getInstance().getClients()) {
            if (client.isFamily()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFamilyCreationAllowed() {
        return isFamilyAllowed() && !hasFamily();
    }

    public double getBonusPaymentLimit() {
        return bonusPaymentLimit;
    }

    public double getBonusMax() {
        return bonusMax;
    }

    public boolean isBonusMaxShown() {
        return bonusMaxShown;
    }

    public double getBonusRoundStep() {
        return bonusRoundStep;
    }

    public boolean isBonusStepShown() {
        return bonusStepShown;
    }

    public double getBonusMinLimit() {
        return bonusMinLimit;
    }
}
