package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (see TaxiServer): the users' saved cards and the payments that
 * raise their balance, by a saved card or by a Google Pay token. No bank is asked: a card marked
 * declined fails, any other pays.
 */
public class Payments {
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";

    /**
     * A saved card of a user.
     */
    public static class Card {
        public final String id;
        public final String title;
        public boolean declined;

        public Card(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    private final Accounts m_accounts;
    private int m_lastPaymentId;

    Payments(Accounts accounts) {
        m_accounts = accounts;
    }

    JsonObject cards(TaxiServer.Request request) {
        Accounts.User user = m_accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        JsonArray cards = new JsonArray();
        for (Card card : user.cards) {
            JsonObject json = new JsonObject();
            json.addProperty("id", card.id);
            json.addProperty("title", card.title);
            cards.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return TaxiServer.ok(data);
    }

    /**
     * Pays the amount into the user's balance with one of their cards (card_id) or a Google Pay
     * token (gpay_token).
     */
    JsonObject pay(TaxiServer.Request request) {
        Accounts.User user = m_accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        double amount;
        try {
            amount = Double.parseDouble(request.params.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0)) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "The amount must be above zero");
        }
        String state = SUCCESS;
        if (request.path.endsWith("/gpay")) {
            if (request.params.getOrDefault("gpay_token", "").isEmpty()) {
                return TaxiServer.error(Accounts.BAD_REQUEST, "No Google Pay token");
            }
        } else {
            Card card = null;
            for (Card saved : user.cards) {
                if (saved.id.equals(request.params.get("card_id"))) {
                    card = saved;
                }
            }
            if (card == null) {
                return TaxiServer.error(TaxiServer.NOT_FOUND, "No such card");
            }
            state = card.declined ? FAILED : SUCCESS;
        }
        if (state.equals(SUCCESS)) {
            user.balance += amount;
        }
        JsonObject data = new JsonObject();
        data.addProperty("payment_id", String.valueOf(++m_lastPaymentId));
        data.addProperty("state", state);
        data.addProperty("message", state.equals(SUCCESS) ? "" : "The bank declined the card");
        data.addProperty("balance", user.balance);
        return TaxiServer.ok(data);
    }
}
