/*
 * Wraps the taxi service's HTTP API: Retrofit builds the Service interface into calls, and each
 * public method runs its call synchronously and returns the raw Response. data turns a Response
 * into the answer's data object or an exception, and request wraps a call plus data into a Single
 * that runs on the I/O scheduler. Loading crew types and the preliminary cost also pushes the
 * outcome to a PublishSubject, so screens can react whenever either arrives. One instance lives in
 * the SessionCache, and its base URL is fixed when that instance is built.
 */
package api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The taxi service's HTTP API. Every answer is {"code": int, "data": {...}}, code 0 on success.
 * The server's address is the api_base_url setting; the system property taxophone.api.url
 * overrides it.
 */
public class ApiClient {
    /**
     * Built once in the constructor from getBaseUrl, so changing the property or setting
     * afterwards does not affect an existing instance.
     */
    private final Service m_service;
    /**
     * A PublishSubject replays nothing: a subscriber hears only loads that finish after it
     * subscribes.
     */
    private final PublishSubject<Boolean> m_orderLoaded = PublishSubject.create();
    private final PublishSubject<Boolean> m_tariffLoaded = PublishSubject.create();

    /**
     * Retrofit generates the implementation; paths are relative to the base URL, which Retrofit
     * requires to end with "/" when it has a path.
     */
    interface Service {
        @GET("cities")
        Call<JsonObject> getCities();

        /**
         * FormUrlEncoded sends the Field values as a form body instead of query parameters.
         */
        @FormUrlEncoded
        @POST("auth/code")
        Call<JsonObject> requestCode(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("auth/login")
        Call<JsonObject> signIn(@Field("phone") String phone, @Field("code") String code,
                @Field("name") String name, @Field("email") String email);

        @GET("profile")
        Call<JsonObject> getProfile(@Query("token") String token);

        @FormUrlEncoded
        @POST("profile/update")
        Call<JsonObject> updateProfile(@Field("token") String token, @Field("name") String name,
                @Field("email") String email, @Field("birthday") String birthday);

        @FormUrlEncoded
        @POST("profile/confirm_email")
        Call<JsonObject> confirmEmail(@Field("token") String token);

        @GET("privacy")
        Call<JsonObject> getPrivacyPolicy();

        @GET("addresses/search")
        Call<JsonObject> searchAddresses(@Query("city_id") int cityId, @Query("query") String query,
                @Query("street_id") String streetId, @Query("house") String house);

        @GET("crew_types")
        Call<JsonObject> getCrewTypes(@Query("city_id") int cityId);

        @GET("time_zone")
        Call<JsonObject> getTimeZone(@Query("city_id") int cityId);

        /**
         * The JsonObject body is written as JSON by the Gson converter, while the session id
         * travels in the query.
         */
        @POST("calculate_cost")
        Call<JsonObject> calculatePreliminaryCost(@Query("session_id") String sessionId, @Body JsonObject request);

        @FormUrlEncoded
        @POST("profile/notifications")
        Call<JsonObject> setNotifications(@Field("token") String token, @Field("push") boolean push,
                @Field("mail") boolean mail);

        @GET("languages")
        Call<JsonObject> getLanguages();

        @GET("tariffs")
        Call<JsonObject> getTariffs(@Query("city_id") int cityId);

        @GET("news")
        Call<JsonObject> getNews(@Query("city_id") int cityId);

        @GET("images")
        Call<JsonObject> getImages();

        /**
         * Url takes a full address that replaces the base URL, and ResponseBody leaves the bytes
         * unconverted.
         */
        @GET
        Call<ResponseBody> download(@Url String url);

        @GET("sharing")
        Call<JsonObject> getSharing(@Query("token") String token);

        @FormUrlEncoded
        @POST("auth/logout")
        Call<JsonObject> signOut(@Field("token") String token);

        @FormUrlEncoded
        @POST("profile/delete")
        Call<JsonObject> deleteAccount(@Field("token") String token, @Field("phone") String phone);

        @GET("cards")
        Call<JsonObject> getCards(@Query("token") String token);

        @FormUrlEncoded
        @POST("payments/card")
        Call<JsonObject> pay(@Field("token") String token, @Field("card_id") String cardId,
                @Field("amount") double amount);

        @FormUrlEncoded
        @POST("payments/gpay")
        Call<JsonObject> payWithGpay(@Field("token") String token, @Field("gpay_token") String gpayToken,
                @Field("amount") double amount);

        /**
         * Retrofit omits a Query whose String value is null, so a null schedule date, excluded
         * list or net id is simply not sent; booleans go as "true" or "false".
         */
        @GET("orders/live_state")
        Call<JsonObject> getOrderState(@Query("session_id") String sessionId, @Query("order_id") String orderId,
                @Query("silent") boolean silent, @Query("schedule_date") String scheduleDate,
                @Query("has_stops") boolean hasStops, @Query("crew_assigned") boolean crewAssigned,
                @Query("need_route") boolean needRoute, @Query("own_only") boolean ownOnly,
                @Query("excluded") String excludedOrders, @Query("net_id") String netId);

        @GET("special/bundles")
        Call<JsonObject> getBundles(@Query("token") String token);

        @FormUrlEncoded
        @POST("cards/add")
        Call<JsonObject> addCard(@Field("token") String token, @Field("number") String number,
                @Field("expiry") String expiry, @Field("holder") String holder);

        @FormUrlEncoded
        @POST("cards/delete")
        Call<JsonObject> deleteCard(@Field("token") String token, @Field("card_id") String cardId);

        @FormUrlEncoded
        @POST("payments/card")
        Call<JsonObject> payForOwner(@Field("token") String token, @Field("card_id") String cardId,
                @Field("amount") double amount, @Field("owner_id") String ownerId);

        @GET("payments/check")
        Call<JsonObject> checkPayment(@Query("token") String token, @Query("payment_id") String paymentId);

        @FormUrlEncoded
        @POST("payments/auth")
        Call<JsonObject> confirmCardAuth(@Field("token") String token, @Field("payment_id") String paymentId,
                @Field("code") String code);

        @FormUrlEncoded
        @POST("payments/tips")
        Call<JsonObject> payTips(@Field("token") String token, @Field("order_id") long orderId,
                @Field("card_id") String cardId, @Field("amount") double amount);

        @GET("clients")
        Call<JsonObject> getClients(@Query("token") String token);

        @GET("promo_codes")
        Call<JsonObject> getPromoCodes(@Query("token") String token);
    }

    /**
     * The SessionCache makes the instance on first use, which is when the Retrofit service and
     * base URL are set up.
     */
    public static ApiClient getInstance() {
        return SessionCache.getInstance().get(ApiClient.class, ApiClient::new);
    }

    /**
     * The server's address.
     */
    public static String getBaseUrl() {
        // The default string resource is read even when the system property is set, because Java
        // evaluates both arguments before the call.
        return System.getProperty("taxophone.api.url",
                TaxophoneApplication.instance().getString(R.string.api_base_url));
    }

    /**
     * The answer's data; an error answer throws with the server's message.
     */
    public static JsonObject data(Response<JsonObject> response) throws IOException {
        // Retrofit gives a null body for a non-2xx status, so a 404 becomes IOException("HTTP
        // 404") and the server's error text is not read.
        JsonObject body = response.body();
        if (body == null) {
            throw new IOException("HTTP " + response.code());
        }
        // An answer such as {"code": 3, "message": "..."} throws a ServerException carrying 3 and
        // that message, so callers can branch on the code.
        if (body.get("code").getAsInt() != 0) {
            throw new ServerException(body.get("code").getAsInt(), body.get("message").getAsString());
        }
        // A success answer without a data member gives null here rather than throwing.
        return body.getAsJsonObject("data");
    }

    /**
     * The call's data, asked for on the I/O threads when subscribed.
     */
    public static Single<JsonObject> request(Callable<Response<JsonObject>> call) {
        // fromCallable does nothing until subscribed; the blocking call then runs on an I/O
        // thread, and any IOException or ServerException from data reaches onError.
        return Single.fromCallable(() -> data(call.call())).subscribeOn(Schedulers.io());
    }

    private ApiClient() {
        // GsonConverterFactory turns each answer body into the JsonObject the Service methods
        // declare.
        m_service = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public Response<JsonObject> getCities() throws IOException {
        // execute blocks the calling thread until the answer comes, as every method below does, so
        // these belong on a background thread such as request's I/O scheduler.
        return m_service.getCities().execute();
    }

    public Response<JsonObject> requestCode(String phone) throws IOException {
        return m_service.requestCode(phone).execute();
    }

    public Response<JsonObject> signIn(String phone, String code, String name, String email) throws IOException {
        return m_service.signIn(phone, code, name, email).execute();
    }

    public Response<JsonObject> getProfile(String token) throws IOException {
        return m_service.getProfile(token).execute();
    }

    public Response<JsonObject> updateProfile(String token, String name, String email, String birthday) throws IOException {
        return m_service.updateProfile(token, name, email, birthday).execute();
    }

    public Response<JsonObject> confirmEmail(String token) throws IOException {
        return m_service.confirmEmail(token).execute();
    }

    public Response<JsonObject> getPrivacyPolicy() throws IOException {
        return m_service.getPrivacyPolicy().execute();
    }

    public Response<JsonObject> searchAddresses(int cityId, String query, String streetId, String house)
            throws IOException {
        return m_service.searchAddresses(cityId, query, streetId, house).execute();
    }

    /**
     * The city's tariffs, each with its requirements.
     */
    public Response<JsonObject> getCrewTypes(int cityId) throws IOException {
        Response<JsonObject> response = m_service.getCrewTypes(cityId).execute();
        // isSuccessful reflects only the HTTP status: a 200 answer with a nonzero code still emits
        // true. If execute throws, nothing is emitted.
        m_tariffLoaded.onNext(response.isSuccessful());
        return response;
    }

    /**
     * Tells each time the city's tariffs come, true when they came.
     */
    public Observable<Boolean> observeTariffLoaded() {
        // hide keeps subscribers from casting the stream back to the subject and pushing values
        // themselves.
        return m_tariffLoaded.hide();
    }

    /**
     * The city's time model: its minutes ahead of UTC.
     */
    public Response<JsonObject> getTimeZone(int cityId) throws IOException {
        return m_service.getTimeZone(cityId).execute();
    }

    /**
     * The price estimate of a draft order, for each tariff of its city.
     */
    public Response<JsonObject> calculatePreliminaryCost(String sessionId, JsonObject request) throws IOException {
        Response<JsonObject> response = m_service.calculatePreliminaryCost(sessionId, request).execute();
        // Emitted before returning, so subscribers hear of the load before the caller has read the
        // estimate.
        m_orderLoaded.onNext(response.isSuccessful());
        return response;
    }

    /**
     * Tells each time the draft order's estimate comes, true when it came.
     */
    public Observable<Boolean> observeOrderLoaded() {
        return m_orderLoaded.hide();
    }

    public Response<JsonObject> setNotifications(String token, boolean push, boolean mail) throws IOException {
        return m_service.setNotifications(token, push, mail).execute();
    }

    public Response<JsonObject> getLanguages() throws IOException {
        return m_service.getLanguages().execute();
    }

    public Response<JsonObject> getTariffs(int cityId) throws IOException {
        return m_service.getTariffs(cityId).execute();
    }

    public Response<JsonObject> getNews(int cityId) throws IOException {
        return m_service.getNews(cityId).execute();
    }

    public Response<JsonObject> getImages() throws IOException {
        return m_service.getImages().execute();
    }

    /**
     * The file at the address, which may be on another server.
     */
    public Response<ResponseBody> download(String url) throws IOException {
        // A relative path is resolved against the base URL, while a full address goes straight to
        // that server.
        return m_service.download(url).execute();
    }

    public Response<JsonObject> getSharing(String token) throws IOException {
        return m_service.getSharing(token).execute();
    }

    public Response<JsonObject> signOut(String token) throws IOException {
        return m_service.signOut(token).execute();
    }

    /**
     * Deletes the signed-in account; the server asks for its phone number.
     */
    public Response<JsonObject> deleteAccount(String token, String phone) throws IOException {
        return m_service.deleteAccount(token, phone).execute();
    }

    public Response<JsonObject> getCards(String token) throws IOException {
        return m_service.getCards(token).execute();
    }

    /**
     * Pays the amount into the user's balance with a saved card.
     */
    public Response<JsonObject> pay(String token, String cardId, double amount) throws IOException {
        // Uses the same payments/card endpoint as payForOwner; the only difference is that no
        // owner_id is sent here.
        return m_service.pay(token, cardId, amount).execute();
    }

    /**
     * Pays the amount into the user's balance with the token that Google Pay gave.
     */
    public Response<JsonObject> payWithGpay(String token, String gpayToken, double amount) throws IOException {
        return m_service.payWithGpay(token, gpayToken, amount).execute();
    }

    /**
     * A live order's state, with its crew's track since the schedule date when routes are asked
     * for. The excluded orders are those that the app is done with.
     */
    public Response<JsonObject> getOrderState(String sessionId, String orderId, boolean silent, String scheduleDate,
            boolean hasStops, boolean crewAssigned, boolean needRoute, boolean ownOnly, String excludedOrders,
            String netId) throws IOException {
        return m_service.getOrderState(sessionId, orderId, silent, scheduleDate, hasStops, crewAssigned, needRoute,
                ownOnly, excludedOrders, netId).execute();
    }

    /**
     * The user's works of special transport, with their orders.
     */
    public Response<JsonObject> getBundles(String token) throws IOException {
        return m_service.getBundles(token).execute();
    }

    public Response<JsonObject> addCard(String token, String number, String expiry, String holder) throws IOException {
        return m_service.addCard(token, number, expiry, holder).execute();
    }

    public Response<JsonObject> deleteCard(String token, String cardId) throws IOException {
        return m_service.deleteCard(token, cardId).execute();
    }

    /**
     * Pays the amount with a saved card into the account of the family's owner.
     */
    public Response<JsonObject> payForOwner(String token, String cardId, double amount, String ownerId) throws IOException {
        // The owner_id field is what sends the payment to the owner's account rather than the
        // user's own.
        return m_service.payForOwner(token, cardId, amount, ownerId).execute();
    }

    public Response<JsonObject> checkPayment(String token, String paymentId) throws IOException {
        return m_service.checkPayment(token, paymentId).execute();
    }

    /**
     * Confirms a card payment with the code that the card's bank sent.
     */
    public Response<JsonObject> confirmCardAuth(String token, String paymentId, String code) throws IOException {
        return m_service.confirmCardAuth(token, paymentId, code).execute();
    }

    /**
     * Pays the driver's tips on the order with a saved card, or a Google Pay token as "gpay:token".
     */
    public Response<JsonObject> payTips(String token, long orderId, String cardId, double amount) throws IOException {
        // The cardId is sent unchanged as card_id, so a Google Pay token written as "gpay:token"
        // goes in that same field.
        return m_service.payTips(token, orderId, cardId, amount).execute();
    }

    /**
     * The accounts that the user orders on: their own, and a family's.
     */
    public Response<JsonObject> getClients(String token) throws IOException {
        return m_service.getClients(token).execute();
    }

    public Response<JsonObject> getPromoCodes(String token) throws IOException {
        return m_service.getPromoCodes(token).execute();
    }

    /**
     * An error answer of the server: its code and message.
     */
    public static class ServerException extends IOException {
        /**
         * Extends IOException, so callers that catch IOException also catch server errors, and
         * getCode tells the two kinds apart.
         */
        private final int m_code;

        public ServerException(int code, String message) {
            super(message);
            m_code = code;
        }

        public int getCode() {
            return m_code;
        }
    }
}
