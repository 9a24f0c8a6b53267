package standin.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in server (see TaxiServer): its users and their sessions. It makes the
 * sign-in codes and keeps them for tests to read, sending no SMS; likewise it keeps the e-mail
 * confirmation link and sends no mail. It also holds the privacy policy and its version. A user
 * keeps a balance, bonuses, a count of trips and saved cards; sign-out ends a session, and
 * deletion, given the account's phone, removes the user.
 */
public class Accounts {
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int TOO_EARLY = 429;

    private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("dd.MM.uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    public static class User {
        public final String phone;
        public String name = "";
        public String email = "";
        public String birthday = "";
        public boolean emailConfirmed;
        public double rating = 5.0;
        public boolean pushInfo = true;
        public boolean mailInfo = true;
        public double balance;
        public double bonuses;
        /** The most bonuses that one order may take, and the step that they are taken by. */
        public double bonusPaymentLimit = 100;
        public double bonusRoundStep = 10;
        public int trips;
        public final List<Payments.Card> cards = new ArrayList<>();
        /** The business and family accounts that the user may pay from, beside their own (id 1). */
        public final List<Account> accounts = new ArrayList<>();
        String confirmationKey;

        User(String phone) {
            this.phone = phone;
        }
    }

    /**
     * A business or family account with its balance.
     */
    public static class Account {
        public final int id;
        public final String type;
        public final String name;
        public double balance;

        public Account(int id, String type, String name, double balance) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.balance = balance;
        }
    }

    private static class Code {
        final String code;
        final long resendAt;

        Code(String code, long resendAt) {
            this.code = code;
            this.resendAt = resendAt;
        }
    }

    public int resendDelaySeconds = 60;
    public int privacyVersion = 1;
    public String privacyText = "We keep your name, phone number, e-mail and birthday to take your orders"
            + " and tell you about them. We share them with the taxi company that serves your order only.";
    public final Map<String, User> users = new HashMap<>();
    private final Map<String, Code> m_codes = new HashMap<>();
    private final Map<String, User> m_sessions = new HashMap<>();
    /** The users by the session id given at sign-in. */
    private final Map<String, User> m_sessionIds = new HashMap<>();
    private final SecureRandom m_random = new SecureRandom();
    private int m_lastSessionId;
    /** The friends that users invited, for the profile. */
    private final Info m_info;

    Accounts(Info info) {
        m_info = info;
    }

    /**
     * The phone's digits with a leading plus; null when it has not 10 to 15 digits.
     */
    static String normalize(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.length() >= 10 && digits.length() <= 15 ? "+" + digits : null;
    }

    /**
     * The code last made for the phone, as its SMS would tell it; null when none is pending.
     */
    public String smsCode(String phone) {
        Code code = m_codes.get(normalize(phone));
        return code != null ? code.code : null;
    }

    JsonObject requestCode(TaxiServer.Request request) {
        String phone = normalize(request.params.get("phone"));
        if (phone == null) {
            return TaxiServer.error(BAD_REQUEST, "Invalid phone number");
        }
        Code last = m_codes.get(phone);
        long now = System.currentTimeMillis();
        if (last != null && now < last.resendAt) {
            return TaxiServer.error(TOO_EARLY, "A new code can be sent in " + ((last.resendAt - now) / 1000 + 1) + " s");
        }
        m_codes.put(phone, new Code(String.format("%04d", m_random.nextInt(10000)), now + resendDelaySeconds * 1000L));
        JsonObject data = new JsonObject();
        data.addProperty("resend_after", resendDelaySeconds);
        return TaxiServer.ok(data);
    }

    JsonObject signIn(TaxiServer.Request request) {
        String phone = normalize(request.params.get("phone"));
        Code code = m_codes.get(phone);
        if (code == null || !code.code.equals(request.params.get("code"))) {
            return TaxiServer.error(UNAUTHORIZED, "Wrong code");
        }
        m_codes.remove(phone);
        User user = users.computeIfAbsent(phone, User::new);
        user.name = request.params.getOrDefault("name", user.name);
        String email = request.params.getOrDefault("email", "");
        if (!email.isEmpty()) {
            setEmail(user, email);
        }
        String token = UUID.randomUUID().toString();
        m_sessions.put(token, user);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        String sessionId = String.valueOf(++m_lastSessionId);
        m_sessionIds.put(sessionId, user);
        data.addProperty("session_id", sessionId);
        data.addProperty("privacy_version", privacyVersion);
        data.add("profile", profile(user));
        return TaxiServer.ok(data);
    }

    JsonObject getProfile(TaxiServer.Request request) {
        User user = m_sessions.get(request.params.get("token"));
        return user == null ? TaxiServer.error(UNAUTHORIZED, "Not signed in") : TaxiServer.ok(profile(user));
    }

    JsonObject updateProfile(TaxiServer.Request request) {
        User user = m_sessions.get(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(UNAUTHORIZED, "Not signed in");
        }
        String email = request.params.getOrDefault("email", "");
        String birthday = request.params.getOrDefault("birthday", "");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return TaxiServer.error(BAD_REQUEST, "Invalid e-mail");
        }
        try {
            if (!birthday.isEmpty()) {
                LocalDate.parse(birthday, BIRTHDAY);
            }
        } catch (DateTimeParseException e) {
            return TaxiServer.error(BAD_REQUEST, "Birthday is not a date like 17.05.1990");
        }
        user.name = request.params.getOrDefault("name", user.name);
        user.birthday = birthday;
        setEmail(user, email);
        return TaxiServer.ok(profile(user));
    }

    /**
     * Makes the link that the confirmation mail would carry; the mail is not sent.
     */
    JsonObject confirmEmail(TaxiServer.Request request) {
        User user = m_sessions.get(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(UNAUTHORIZED, "Not signed in");
        }
        if (user.email.isEmpty()) {
            return TaxiServer.error(BAD_REQUEST, "No e-mail to confirm");
        }
        user.confirmationKey = UUID.randomUUID().toString();
        JsonObject data = new JsonObject();
        data.addProperty("email", user.email);
        return TaxiServer.ok(data);
    }

    /**
     * What opening the confirmation mail's link does; false when no link was made.
     */
    public boolean openConfirmationLink(String phone) {
        User user = users.get(normalize(phone));
        if (user == null || user.confirmationKey == null) {
            return false;
        }
        user.emailConfirmed = true;
        user.confirmationKey = null;
        return true;
    }

    /**
     * Whether the user gets news by push and by e-mail.
     */
    JsonObject setNotifications(TaxiServer.Request request) {
        User user = user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(UNAUTHORIZED, "Not signed in");
        }
        user.pushInfo = Boolean.parseBoolean(request.params.get("push"));
        user.mailInfo = Boolean.parseBoolean(request.params.get("mail"));
        return TaxiServer.ok(profile(user));
    }

    /**
     * The user signed in with the token; null when none is.
     */
    User user(String token) {
        return m_sessions.get(token);
    }

    User userBySession(String sessionId) {
        User user = m_sessionIds.get(sessionId);
        return user != null && m_sessions.containsValue(user) ? user : null;
    }

    JsonObject signOut(TaxiServer.Request request) {
        if (m_sessions.remove(request.params.get("token")) == null) {
            return TaxiServer.error(UNAUTHORIZED, "Not signed in");
        }
        return TaxiServer.ok(new JsonObject());
    }

    /**
     * Removes the signed-in user with all their sessions, when the phone given is theirs.
     */
    JsonObject deleteAccount(TaxiServer.Request request) {
        User user = user(request.params.get("token"));
        if (user == null) {
            return TaxiServer.error(UNAUTHORIZED, "Not signed in");
        }
        if (!user.phone.equals(normalize(request.params.get("phone")))) {
            return TaxiServer.error(BAD_REQUEST, "This is not the phone number of the account");
        }
        users.remove(user.phone);
        m_sessions.values().removeIf(user::equals);
        m_info.referrals.remove(user.phone);
        return TaxiServer.ok(new JsonObject());
    }

    JsonObject privacyPolicy() {
        JsonObject data = new JsonObject();
        data.addProperty("version", privacyVersion);
        data.addProperty("text", privacyText);
        return TaxiServer.ok(data);
    }

    private static void setEmail(User user, String email) {
        if (!email.equals(user.email)) {
            user.email = email;
            user.emailConfirmed = false;
            user.confirmationKey = null;
        }
    }

    JsonObject profile(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", user.phone);
        json.addProperty("name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("birthday", user.birthday);
        json.addProperty("email_confirmed", user.emailConfirmed);
        json.addProperty("rating", user.rating);
        json.addProperty("push_info", user.pushInfo);
        json.addProperty("mail_info", user.mailInfo);
        json.addProperty("balance", user.balance);
        json.addProperty("bonuses", user.bonuses);
        json.addProperty("trips", user.trips);
        Info.Referral referral = m_info.referrals.getOrDefault(user.phone, new Info.Referral());
        json.addProperty("invites", referral.friends);
        json.addProperty("friends_bonuses", referral.rides * m_info.bonusPerRide);
        return json;
    }
}
