package auth;

import static api.ApiClient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.ApiClient;
import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import model.City;
import referral.ReferralInfo;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The user's session: sign-in by phone with the code that the server sends by SMS, the profile,
 * and the privacy policy version that the user accepted. Session, profile and acceptance are
 * kept on the device. Also the phone mask of the current city, sign-out and the account's
 * deletion.
 */
public class AuthManager {
    private static final String PREFS = "auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_PRIVACY_VERSION = "privacy_version";

    private final SharedPreferences m_prefs;
    private JsonObject m_profile;
    private String m_codePhone;
    private long m_codeResendTime;
    private int m_privacyVersion;
    private String m_privacyText;

    public static AuthManager getInstance() {
        return SessionCache.getInstance().get(AuthManager.class, AuthManager::new);
    }

    private AuthManager() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        m_profile = JsonParser.parseString(m_prefs.getString(KEY_PROFILE, "{}")).getAsJsonObject();
    }

    public boolean isAuthorized() {
        return getToken() != null;
    }

    public String getToken() {
        return m_prefs.getString(KEY_TOKEN, null);
    }

    public String getSessionId() {
        return m_prefs.getString(KEY_SESSION_ID, null);
    }

    /**
     * True for 10 to 15 digits, whatever stands between them.
     */
    public boolean isPhoneNumberValid(String phone) {
        int digits = phone.replaceAll("[^0-9]", "").length();
        return digits >= 10 && digits <= 15;
    }

    /**
     * The city's phone mask, # for each digit; null when no city is chosen.
     */
    public String getPhoneMask() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        return city != null ? city.getPhoneMask() : null;
    }

    /**
     * Asks the server to send a sign-in code by SMS to the phone.
     */
    public Completable requestCode(String phone) {
        return call(() -> {
            JsonObject data = data(ApiClient.getInstance().requestCode(phone));
            m_codePhone = phone;
            m_codeResendTime = SystemClock.elapsedRealtime() + data.get("resend_after").getAsLong() * 1000;
        });
    }

    /**
     * Milliseconds until a new code may be asked for the phone of the last one; 0 when it may.
     */
    public long getCodeResendDelay() {
        return Math.max(0, m_codeResendTime - SystemClock.elapsedRealtime());
    }

    public String getCodePhone() {
        return m_codePhone;
    }

    /**
     * Signs in with the code sent to the phone; the name and e-mail go to the profile, and the
     * privacy policy that the user consented to counts as accepted.
     */
    public Completable signIn(String code, String name, String email) {
        return call(() -> {
            JsonObject data = data(ApiClient.getInstance().signIn(m_codePhone, code, name, email));
            m_profile = data.getAsJsonObject("profile");
            m_prefs.edit()
                    .putString(KEY_TOKEN, data.get("token").getAsString())
                    .putString(KEY_SESSION_ID, data.get("session_id").getAsString())
                    .putString(KEY_PROFILE, m_profile.toString())
                    .putInt(KEY_PRIVACY_VERSION, data.get("privacy_version").getAsInt())
                    .apply();
        });
    }

    public Completable loadProfile() {
        return call(() -> setProfile(data(ApiClient.getInstance().getProfile(getToken()))));
    }

    public Completable updateProfile(String name, String email, String birthday) {
        return call(() -> setProfile(data(ApiClient.getInstance().updateProfile(getToken(), name, email, birthday))));
    }

    /**
     * Asks the server to mail a confirmation link to the profile's e-mail.
     */
    public Completable confirmEmail() {
        return call(() -> data(ApiClient.getInstance().confirmEmail(getToken())));
    }

    public String getName() {
        return field("name");
    }

    public String getPhone() {
        return field("phone");
    }

    public String getEmail() {
        return field("email");
    }

    public String getBirthday() {
        return field("birthday");
    }

    public String getRating() {
        return field("rating");
    }

    public double getBalance() {
        return number("balance");
    }

    public double getBonuses() {
        return number("bonuses");
    }

    public int getTrips() {
        return (int) number("trips");
    }

    /**
     * The friends who joined with the user's code.
     */
    public int getInvites() {
        return (int) number("invites");
    }

    /**
     * The bonus that the rides of those friends brought.
     */
    public double getFriendsBonuses() {
        return number("friends_bonuses");
    }

    /**
     * Ends the session on the server; the device forgets it even when the server can't be told.
     */
    public Completable signOut() {
        return call(() -> {
            try {
                data(ApiClient.getInstance().signOut(getToken()));
            } finally {
                forgetSession();
            }
        });
    }

    /**
     * Deletes the account on the server, which checks that the phone is the account's, and
     * signs out.
     */
    public Completable deleteAccount(String phone) {
        return call(() -> {
            data(ApiClient.getInstance().deleteAccount(getToken(), phone));
            forgetSession();
        });
    }

    public boolean isEmailConfirmed() {
        return flag("email_confirmed");
    }

    /**
     * Whether the user gets news by push; the server keeps it.
     */
    public boolean isPushInfo() {
        return flag("push_info");
    }

    /**
     * Whether the user gets news by e-mail; the server keeps it.
     */
    public boolean isMailInfo() {
        return flag("mail_info");
    }

    public Completable setNotifications(boolean push, boolean mail) {
        return call(() -> setProfile(data(ApiClient.getInstance().setNotifications(getToken(), push, mail))));
    }

    /**
     * Loads the server's privacy policy: its version and text.
     */
    public Completable loadPrivacyPolicy() {
        return call(() -> {
            JsonObject data = data(ApiClient.getInstance().getPrivacyPolicy());
            m_privacyText = data.get("text").getAsString();
            m_privacyVersion = data.get("version").getAsInt();
        });
    }

    public String getPrivacyPolicyText() {
        return m_privacyText;
    }

    /**
     * True when the user accepted a privacy policy whose version is older than the server's.
     */
    public boolean isPrivacyPolicyUpdated() {
        int accepted = m_prefs.getInt(KEY_PRIVACY_VERSION, 0);
        return accepted > 0 && m_privacyVersion > accepted;
    }

    public void acceptPrivacyPolicy() {
        m_prefs.edit().putInt(KEY_PRIVACY_VERSION, m_privacyVersion).apply();
    }

    /**
     * The friend's code that the user joined with, as the profile has it; null for none.
     */
    public ReferralInfo getReferralInfo() {
        JsonElement referral = m_profile.get("referral");
        return referral != null && referral.isJsonObject() ? new Gson().fromJson(referral, ReferralInfo.class) : null;
    }

    public void clearReferralInfo() {
        m_profile.remove("referral");
        setProfile(m_profile);
    }

    /**
     * The code of the friend who invited the user, as the profile has it; empty for none.
     */
    public String getReferralCode() {
        return field("referral_code");
    }

    public void clearReferralCode() {
        m_profile.remove("referral_code");
        setProfile(m_profile);
    }

    /**
     * The user's first ride is the one that ends now.
     */
    public boolean isFirstLaunch() {
        return getTrips() <= 1;
    }

    private void setProfile(JsonObject profile) {
        m_profile = profile;
        m_prefs.edit().putString(KEY_PROFILE, profile.toString()).apply();
    }

    private void forgetSession() {
        m_profile = new JsonObject();
        m_prefs.edit().remove(KEY_TOKEN).remove(KEY_SESSION_ID).remove(KEY_PROFILE).apply();
    }

    private double number(String name) {
        JsonElement value = m_profile.get(name);
        return value != null ? value.getAsDouble() : 0;
    }

    private boolean flag(String name) {
        JsonElement value = m_profile.get(name);
        return value != null && value.getAsBoolean();
    }

    private String field(String name) {
        JsonElement value = m_profile.get(name);
        return value != null ? value.getAsString() : "";
    }

    private static Completable call(Action action) {
        return Completable.fromAction(action).subscribeOn(Schedulers.io());
    }
}
