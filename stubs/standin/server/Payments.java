package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see TaxiServer): the users' saved cards, the payments that raise
 * their balance, by a saved card or by a Google Pay token, and the payments of finished rides:
 * their split between bonuses, the balance, cash and a card (a company's or family's account
 * pays its cashless ride at its end), the card share held during the ride when the order holds
 * it, the codes that cards marked so ask, promo codes, tips (answered pending, then when the app
 * asks after them). No bank is asked: a card marked declined fails, one with an auth code waits
 * for that code, any other pays.
 */
public class Payments {
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final int CONFLICT = 409;

    /**
     * A saved card of a user.
     */
    public static class Card {
        public final String id;
        public final String title;
        public boolean declined;
        /** The code that the card's bank sends for each payment; null when it asks none. */
        public String authCode;

        public Card(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * A promo code that a user may apply to a ride's payment: its value off the cost, its last
     * day, and its uses left.
     */
    public static class Promo {
        public final String code;
        public final String type;
        public final double value;
        public final String validUntil;
        public int counter;

        public Promo(String code, String type, double value, String validUntil, int counter) {
            this.code = code;
            this.type = type;
            this.value = value;
            this.validUntil = validUntil;
            this.counter = counter;
        }
    }

    /**
     * The payment of a finished ride: its way ("cash", "card", "cashless" for the balance,
     * "gpay"), its shares, and its state: "waiting", "pending" while a card payment is started,
     * "held" while the card share is held, "auth_required", "paid" or "failed".
     */
    public static class OrderPayment {
        public final History.Order order;
        public String type;
        public String cardId;
        /** The order holds its card share on the card during the ride. */
        public boolean hold;
        public String state = "waiting";
        public double bonus;
        public double account;
        public double cash;
        public double card;
        public double discount;
        public String promoCode;
        Payment pending;

        OrderPayment(History.Order order) {
            this.order = order;
            type = order.payment;
            bonus = order.bonus;
        }

        double cost() {
            return Math.max(0, order.cost - discount);
        }

        /**
         * All that the bonuses don't pay goes to the order's way.
         */
        void split() {
            double rest = Math.max(0, cost() - bonus);
            account = type.equals("cashless") ? rest : 0;
            cash = type.equals("cash") ? rest : 0;
            card = account + cash > 0 ? 0 : rest;
        }
    }

    /**
     * A card payment: of an order's card share, into a balance, or tips.
     */
    static class Payment {
        final String id;
        final Accounts.User user;
        final Card card;
        final double amount;
        final OrderPayment order;
        /** The ride that it tips; null for other payments. */
        History.Order tipped;
        String state;

        Payment(String id, Accounts.User user, Card card, double amount, OrderPayment order) {
            this.id = id;
            this.user = user;
            this.card = card;
            this.amount = amount;
            this.order = order;
        }
    }

    /** By the user's phone, the codes they may apply. */
    public final Map<String, List<Promo>> promoCodes = new HashMap<>();
    private final Accounts m_accounts;
    private final History m_history;
    private final Info m_info;
    private final Map<Long, OrderPayment> m_orders = new HashMap<>();
    private final Map<String, Payment> m_payments = new HashMap<>();
    /** By the user's phone, the order whose card payment was started. */
    private final Map<String, OrderPayment> m_started = new HashMap<>();
    private int m_lastPaymentId;
    private int m_lastCardId;

    Payments(Accounts accounts, History history, Info info) {
        m_accounts = accounts;
        m_history = history;
        m_info = info;
    }

    /**
     * The payment of the finished ride, made when first asked for: it goes the way the order was
     * made with, by the user's first card when that is a card; a company's or family's account pays
     * its cashless ride then.
     */
    public OrderPayment order(History.Order order) {
        return m_orders.computeIfAbsent(order.id, id -> {
            OrderPayment payment = new OrderPayment(order);
            List<Card> cards = m_accounts.users.get(order.phone).cards;
            payment.cardId = payment.type.equals("card") && !cards.isEmpty() ? cards.get(0).id : null;
            payment.split();
            if (order.clientId != 1 && payment.type.equals("cashless")) {
                settle(payment);
            }
            return payment;
        });
    }

    JsonObject cards(TaxiServer.Request request) {
        Accounts.User user = m_accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        JsonArray cards = new JsonArray();
        for (Card card : user.cards) {
            cards.add(cardJson(card));
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return TaxiServer.ok(data);
    }

    private static JsonObject cardJson(Card card) {
        JsonObject json = new JsonObject();
        json.addProperty("id", card.id);
        json.addProperty("title", card.title);
        return json;
    }

    /**
     * Pays the amount with one of the user's cards (card_id, or "gpay:" and a Google Pay token)
     * or a Google Pay token (gpay_token): into the order whose card payment the user started,
     * else into the balance of the user, or of the family's owner (owner_id).
     */
    JsonObject pay(TaxiServer.Request request) {
        Accounts.User user = m_accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        double amount = amount(request);
        if (!(amount > 0)) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "The amount must be above zero");
        }
        String cardId = request.path.endsWith("/gpay") ? "gpay:" + request.params.getOrDefault("gpay_token", "")
                : request.params.getOrDefault("card_id", "");
        Card card = card(user, cardId);
        if (card == null) {
            return TaxiServer.error(TaxiServer.NOT_FOUND, cardId.startsWith("gpay:") ? "No Google Pay token" : "No such card");
        }
        OrderPayment order = m_started.remove(user.phone);
        if (order != null && amount < order.card - 0.005) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "The amount does not cover the card share");
        }
        Accounts.User target = request.params.containsKey("owner_id") ? m_accounts.users.get(Accounts.normalize(
                request.params.get("owner_id"))) : user;
        if (target == null) {
            return TaxiServer.error(TaxiServer.NOT_FOUND, "No such owner");
        }
        Payment payment = new Payment(String.valueOf(++m_lastPaymentId), target, card, amount, order);
        m_payments.put(payment.id, payment);
        if (card.declined) {
            fail(payment);
        } else if (card.authCode != null) {
            payment.state = "auth_required";
            if (order != null) {
                order.state = "auth_required";
                order.pending = payment;
            }
        } else {
            succeed(payment);
        }
        return TaxiServer.ok(result(payment));
    }

    /**
     * A saved card of the user, or a Google Pay token as a card that pays.
     */
    private static Card card(Accounts.User user, String cardId) {
        if (cardId.startsWith("gpay:")) {
            return cardId.length() > "gpay:".length() ? new Card(cardId, "Google Pay") : null;
        }
        for (Card saved : user.cards) {
            if (saved.id.equals(cardId)) {
                return saved;
            }
        }
        return null;
    }

    private static double amount(TaxiServer.Request request) {
        try {
            return Double.parseDouble(request.params.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void succeed(Payment payment) {
        payment.state = SUCCESS;
        if (payment.order != null) {
            settle(payment.order);
        } else {
            payment.user.balance += payment.amount;
        }
    }

    private static void fail(Payment payment) {
        payment.state = FAILED;
        if (payment.order != null) {
            payment.order.state = FAILED;
        }
    }

    /**
     * The order is paid: the bonuses and the balance, the user's or the account's, give their shares.
     */
    private void settle(OrderPayment payment) {
        Accounts.User user = m_accounts.users.get(payment.order.phone);
        user.bonuses -= payment.bonus;
        user.balance -= payment.order.clientId == 1 ? payment.account : 0;
        for (Accounts.Account account : user.accounts) {
            account.balance -= account.id == payment.order.clientId ? payment.account : 0;
        }
        payment.state = "paid";
        payment.pending = null;
        payment.order.paid = true;
        payment.order.paidAmount = payment.cost();
        payment.order.bonusAmount = payment.bonus;
        payment.order.payment = payment.bonus >= payment.cost() ? "bonuses" : payment.type;
    }

    private static JsonObject result(Payment payment) {
        JsonObject json = new JsonObject();
        json.addProperty("payment_id", payment.id);
        json.addProperty("state", payment.state);
        json.addProperty("status", payment.state);
        json.addProperty("auth_type", payment.state.equals("auth_required") ? "amount" : null);
        json.addProperty("message", payment.state.equals(FAILED) ? "The bank declined the card" : "");
        json.addProperty("balance", payment.user.balance);
        return json;
    }

    /**
     * The answer to the calls about cards, the accounts that pay, codes, and the payments of
     * finished rides.
     */
    JsonObject answer(TaxiServer.Request request) {
        Accounts.User user = m_accounts.user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(Accounts.UNAUTHORIZED, "Not signed in");
        }
        switch (request.path) {
            case "/cards/add":
                return addCard(user, request);
            case "/cards/delete":
                return user.cards.removeIf(card -> card.id.equals(request.params.get("card_id")))
                        ? TaxiServer.ok(new JsonObject()) : TaxiServer.error(TaxiServer.NOT_FOUND, "No such card");
            case "/clients":
                return clients(user);
            case "/promo_codes":
                return promoCodes(user);
            case "/payments/auth":
            case "/payments/check":
                return payment(user, request);
            default:
                break;
        }
        History.Order order = null;
        for (History.Order each : m_history.orders) {
            order = each.phone.equals(user.phone) && String.valueOf(each.id).equals(request.params.get("order_id")) ? each : order;
        }
        if (order == null || !order.state.equals("finished")) {
            return TaxiServer.error(TaxiServer.NOT_FOUND, "No such finished ride");
        }
        if (request.path.equals("/payments/tips")) {
            return tips(user, order, request);
        }
        OrderPayment payment = order(order);
        JsonObject error = null;
        switch (request.path) {
            case "/orders/payment/hold":
                if (payment.hold && payment.state.equals("waiting") && payment.card > 0) {
                    payment.cardId = request.params.get("card_id");
                    payment.state = "held";
                }
                break;
            case "/orders/payment/distribute":
                error = distribute(user, payment, request);
                break;
            case "/orders/payment/confirm":
                error = confirm(user, payment, request);
                break;
            case "/orders/payment/start":
                if (!payment.state.equals("paid")) {
                    payment.state = "pending";
                    m_started.put(user.phone, payment);
                }
                break;
            case "/orders/payment/check":
                charge(payment);
                break;
            case "/orders/payment/promo":
                error = applyPromo(user, payment, request.params.get("code"));
                break;
            default:
                break;
        }
        return error != null ? error : TaxiServer.ok(paymentAnswer(payment));
    }

    /**
     * A held card share is charged once the app asks how the payment stands.
     */
    private void charge(OrderPayment payment) {
        if (payment.state.equals("held")) {
            Payment charge = new Payment(String.valueOf(++m_lastPaymentId), m_accounts.users.get(payment.order.phone),
                    card(m_accounts.users.get(payment.order.phone), payment.cardId), payment.card, payment);
            if (charge.card == null || charge.card.declined) {
                fail(charge);
            } else {
                succeed(charge);
            }
        }
    }

    private JsonObject distribute(Accounts.User user, OrderPayment payment, TaxiServer.Request request) {
        double cash = Double.parseDouble(request.params.get("cash"));
        double bonus = Double.parseDouble(request.params.get("bonus"));
        double card = Double.parseDouble(request.params.get("card"));
        if (payment.state.equals("paid")) {
            return TaxiServer.error(CONFLICT, "The ride is paid already");
        }
        if (bonus < 0 || bonus > user.bonuses) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "Not enough bonuses");
        }
        if (Math.abs(cash + bonus + card - payment.cost()) > 0.005 || cash < 0 || card < 0) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "The shares don't add up to the cost");
        }
        payment.bonus = bonus;
        payment.cash = cash;
        payment.card = card;
        payment.account = 0;
        if (Boolean.parseBoolean(request.params.get("confirm")) && card == 0) {
            settle(payment);
        }
        return null;
    }

    /**
     * Takes the way the ride is paid; cash and the balance pay then, and finishing a card's
     * payment asks that the card paid.
     */
    private JsonObject confirm(Accounts.User user, OrderPayment payment, TaxiServer.Request request) {
        boolean finish = Boolean.parseBoolean(request.params.get("finish"));
        if (payment.state.equals("paid")) {
            return finish ? null : TaxiServer.error(CONFLICT, "The ride is paid already");
        }
        String type = request.params.getOrDefault("type", payment.type);
        if (!List.of("cash", "cashless", "card", "gpay", "qr").contains(type)) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "No such way to pay");
        }
        payment.type = type;
        payment.cardId = request.params.containsKey("card_id") ? request.params.get("card_id") : payment.cardId;
        payment.split();
        if (type.equals("cashless") && user.balance < payment.account) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "Not enough on the balance");
        }
        if (type.equals("cash") || type.equals("cashless")) {
            settle(payment);
        } else if (finish) {
            return TaxiServer.error(CONFLICT, "The card has not paid yet");
        }
        return null;
    }

    private JsonObject applyPromo(Accounts.User user, OrderPayment payment, String code) {
        Promo promo = null;
        for (Promo each : promoCodes.getOrDefault(user.phone, List.of())) {
            promo = each.code.equalsIgnoreCase(code) ? each : promo;
        }
        if (promo == null) {
            return TaxiServer.error(TaxiServer.NOT_FOUND, "No such code");
        }
        if (payment.state.equals("paid")) {
            return TaxiServer.error(CONFLICT, "The ride is paid already");
        }
        if (promo.counter <= 0 || LocalDate.parse(promo.validUntil).isBefore(LocalDate.now())) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "The code is used up");
        }
        promo.counter--;
        payment.promoCode = promo.code;
        payment.discount = promo.value;
        payment.bonus = Math.min(payment.bonus, payment.cost());
        payment.split();
        return null;
    }

    private JsonObject tips(Accounts.User user, History.Order order, TaxiServer.Request request) {
        double amount = amount(request);
        Card card = card(user, request.params.getOrDefault("card_id", ""));
        if (!(amount > 0) || card == null) {
            return TaxiServer.error(Accounts.BAD_REQUEST, amount > 0 ? "No such card" : "The amount must be above zero");
        }
        Payment payment = new Payment(String.valueOf(++m_lastPaymentId), user, card, amount, null);
        payment.state = "pending";
        payment.tipped = order;
        m_payments.put(payment.id, payment);
        return TaxiServer.ok(result(payment));
    }

    /**
     * A card payment by its id, a tip's answered when first asked after, or its confirmation by the
     * code that the bank sent.
     */
    private JsonObject payment(Accounts.User user, TaxiServer.Request request) {
        Payment payment = m_payments.get(request.params.get("payment_id"));
        if (payment == null || payment.user != user && (payment.order == null || !payment.order.order.phone.equals(user.phone))) {
            return TaxiServer.error(TaxiServer.NOT_FOUND, "No such payment");
        }
        if (payment.tipped != null && payment.state.equals("pending")) {
            payment.state = payment.card.declined ? FAILED : SUCCESS;
            payment.tipped.tips += payment.card.declined ? 0 : payment.amount;
        }
        if (request.path.equals("/payments/auth")) {
            if (!payment.state.equals("auth_required")) {
                return TaxiServer.error(CONFLICT, "The payment waits for no code");
            }
            if (payment.card.authCode.equals(request.params.get("code"))) {
                succeed(payment);
            } else {
                fail(payment);
            }
        }
        return TaxiServer.ok(result(payment));
    }

    private JsonObject paymentAnswer(OrderPayment payment) {
        JsonObject json = new JsonObject();
        json.addProperty("type", payment.type);
        json.addProperty("card_id", payment.cardId);
        json.addProperty("state", payment.state);
        json.addProperty("cost", payment.cost());
        json.addProperty("bonus", payment.bonus);
        json.addProperty("account", payment.account);
        json.addProperty("cash", payment.cash);
        json.addProperty("card", payment.card);
        json.addProperty("paid_amount", payment.order.paidAmount);
        json.addProperty("tips", payment.order.tips);
        json.addProperty("hold", payment.hold);
        JsonObject result = new JsonObject();
        String state = payment.state.equals("paid") ? SUCCESS : payment.state;
        result.addProperty("state", state);
        result.addProperty("payment_id", payment.pending != null ? payment.pending.id : "");
        result.addProperty("auth_type", state.equals("auth_required") ? "amount" : null);
        JsonObject data = new JsonObject();
        data.add("payment", json);
        data.add("result", result);
        return data;
    }

    /**
     * Adds a card from its number (13 to 19 digits that pass the Luhn check), its expiry (MM/YY,
     * not past) and holder.
     */
    private JsonObject addCard(Accounts.User user, TaxiServer.Request request) {
        String number = request.params.getOrDefault("number", "").replaceAll("\\s", "");
        String expiry = request.params.getOrDefault("expiry", "");
        if (!number.matches("[0-9]{13,19}") || !luhn(number)) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "Invalid card number");
        }
        if (!expiry.matches("(0[1-9]|1[0-2])/[0-9]{2}") || LocalDate.of(2000 + Integer.parseInt(expiry.substring(3)),
                Integer.parseInt(expiry.substring(0, 2)), 1).plusMonths(1).isBefore(LocalDate.now())) {
            return TaxiServer.error(Accounts.BAD_REQUEST, "Invalid expiry date");
        }
        String network = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "Mastercard" : "Card";
        String id = "card-" + ++m_lastCardId;
        while (card(user, id) != null) {
            id = "card-" + ++m_lastCardId;
        }
        Card card = new Card(id, network + " •••• " + number.substring(number.length() - 4));
        user.cards.add(card);
        JsonObject data = new JsonObject();
        data.add("card", cardJson(card));
        return TaxiServer.ok(data);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    /**
     * The accounts that the user pays with: their own, its balance paying while it has money.
     */
    private static JsonObject clients(Accounts.User user) {
        JsonObject own = new JsonObject();
        own.addProperty("id", 1);
        own.addProperty("type", "personal");
        own.addProperty("name", user.name);
        own.addProperty("account_id", user.phone);
        own.addProperty("balance", user.balance);
        own.addProperty("balance_visible", true);
        own.addProperty("cashless_allowed", user.balance > 0);
        own.addProperty("payment_restricted", user.balance < 0);
        own.addProperty("bonus_allowed", true);
        own.addProperty("bonus_payment_limit", user.bonusPaymentLimit);
        own.addProperty("bonus_round_step", user.bonusRoundStep);
        own.addProperty("bonus_step_shown", true);
        own.addProperty("can_add_cards", true);
        JsonArray clients = new JsonArray();
        clients.add(own);
        for (Accounts.Account account : user.accounts) {
            JsonObject json = new JsonObject();
            json.addProperty("id", account.id);
            json.addProperty("type", account.type);
            json.addProperty("name", account.name);
            json.addProperty("account_id", account.type + account.id);
            json.addProperty("balance", account.balance);
            json.addProperty("balance_visible", true);
            json.addProperty("cashless_allowed", account.balance > 0);
            json.addProperty("bonus_allowed", false);
            clients.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("clients", clients);
        return TaxiServer.ok(data);
    }

    private JsonObject promoCodes(Accounts.User user) {
        JsonArray codes = new JsonArray();
        for (Promo promo : promoCodes.getOrDefault(user.phone, List.of())) {
            JsonObject json = new JsonObject();
            json.addProperty("code", promo.code);
            json.addProperty("type", promo.type);
            json.addProperty("value", String.format(java.util.Locale.US, "%.0f", promo.value));
            json.addProperty("valid_until", promo.validUntil);
            json.addProperty("counter", promo.counter);
            codes.add(json);
        }
        JsonObject data = new JsonObject();
        data.add("codes", codes);
        data.addProperty("default_code", codes.size() > 0 ? codes.get(0).getAsJsonObject().get("code").getAsString() : "");
        data.addProperty("referral_bonus", m_info.bonusPerRide);
        return TaxiServer.ok(data);
    }
}
