package api;

import com.google.gson.JsonObject;

import java.io.IOException;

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
import session.SessionCache;

/**
 * The taxi service's calls about the user's orders and their crews: the history, an order's
 * state, track, details and chat, the ratings and photos of the feedback. Answers as ApiClient's,
 * from the same server.
 */
public class OrderApi {
    private final Service m_service;

    interface Service {
        @POST("orders/create")
        Call<JsonObject> createOrder(@Query("token") String token, @Body JsonObject order);

        @GET("orders/cancel_cost")
        Call<JsonObject> getCancelCost(@Query("token") String token, @Query("order_id") long orderId);

        @FormUrlEncoded
        @POST("orders/callback")
        Call<JsonObject> requestCallback(@Field("token") String token, @Field("order_id") long orderId);

        @FormUrlEncoded
        @POST("orders/cancel")
        Call<JsonObject> cancelOrder(@Field("token") String token, @Field("order_id") long orderId,
                @Field("reason") String reason);

        @FormUrlEncoded
        @POST("orders/notify")
        Call<JsonObject> notifyDriver(@Field("token") String token, @Field("order_id") long orderId,
                @Field("event") String event);

        @POST("orders/update")
        Call<JsonObject> updateOrder(@Query("token") String token, @Body JsonObject changes);

        @GET("orders/history")
        Call<JsonObject> getHistory(@Query("token") String token);

        @GET("orders/state")
        Call<JsonObject> getOrderState(@Query("token") String token, @Query("order_id") Long orderId,
                @Query("order_token") String orderToken);

        @GET("orders/track")
        Call<JsonObject> getTrack(@Query("token") String token, @Query("order_id") long orderId);

        @GET("orders/details")
        Call<JsonObject> getDetails(@Query("token") String token, @Query("order_id") long orderId);

        @GET("orders/chat")
        Call<JsonObject> getChat(@Query("token") String token, @Query("order_id") long orderId);

        @FormUrlEncoded
        @POST("orders/delete")
        Call<JsonObject> deleteOrder(@Field("token") String token, @Field("order_id") long orderId);

        @POST("orders/rating")
        Call<JsonObject> postRating(@Query("token") String token, @Body JsonObject body);

        @POST("orders/photo")
        Call<JsonObject> postPhoto(@Query("token") String token, @Body JsonObject body);

        @GET("orders/photo")
        Call<JsonObject> fetchPhoto(@Query("token") String token, @Query("order_id") long orderId,
                @Query("number") int number);

        @GET("crews/info")
        Call<JsonObject> getCrew(@Query("token") String token, @Query("crew_id") String crewId);

        @GET("crews/photos")
        Call<JsonObject> getCrewPhotos(@Query("token") String token, @Query("crew_id") String crewId);

        @GET("orders/states")
        Call<JsonObject> fetchOrderStates(@Query("token") String token, @Query("own_only") boolean ownOnly,
                @Query("timestamp") String timestamp, @Query("vtm_key") String vtmKey);

        @GET("orders/payment")
        Call<JsonObject> getOrderPayment(@Query("token") String token, @Query("order_id") long orderId);

        @FormUrlEncoded
        @POST("orders/payment/hold")
        Call<JsonObject> holdPayment(@Field("token") String token, @Field("order_id") long orderId,
                @Field("card_id") String cardId, @Field("amount") double amount);

        @FormUrlEncoded
        @POST("orders/payment/distribute")
        Call<JsonObject> distributePayment(@Field("token") String token, @Field("order_id") long orderId,
                @Field("cash") double cash, @Field("bonus") double bonus, @Field("card") double card,
                @Field("confirm") boolean confirm);

        @FormUrlEncoded
        @POST("orders/payment/confirm")
        Call<JsonObject> confirmPayment(@Field("token") String token, @Field("order_id") long orderId,
                @Field("type") String type, @Field("card_id") String cardId, @Field("finish") boolean finish);

        @FormUrlEncoded
        @POST("orders/payment/start")
        Call<JsonObject> startPayment(@Field("token") String token, @Field("order_id") long orderId);

        @FormUrlEncoded
        @POST("orders/payment/check")
        Call<JsonObject> checkPayment(@Field("token") String token, @Field("order_id") long orderId);

        @FormUrlEncoded
        @POST("orders/payment/promo")
        Call<JsonObject> applyPromoCode(@Field("token") String token, @Field("order_id") long orderId,
                @Field("code") String code);
    }

    public static OrderApi getInstance() {
        return SessionCache.getInstance().get(OrderApi.class, OrderApi::new);
    }

    private OrderApi() {
        m_service = new Retrofit.Builder()
                .baseUrl(ApiClient.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    /**
     * The penalty that cancelling the order costs now, 0 for none.
     */
    public Response<JsonObject> getCancelCost(String token, long orderId) throws IOException {
        return m_service.getCancelCost(token, orderId).execute();
    }

    /**
     * Asks the order's driver to call the user back.
     */
    public Response<JsonObject> requestCallback(String token, long orderId) throws IOException {
        return m_service.requestCallback(token, orderId).execute();
    }

    /**
     * Cancels the user's live order, with the reason given (null for none).
     */
    public Response<JsonObject> cancelOrder(String token, long orderId, String reason) throws IOException {
        return m_service.cancelOrder(token, orderId, reason).execute();
    }

    /**
     * Tells the order's driver of the client: "client_coming" or "client_inside".
     */
    public Response<JsonObject> notifyDriver(String token, long orderId, String event) throws IOException {
        return m_service.notifyDriver(token, orderId, event).execute();
    }

    /**
     * Changes the live order: its addresses, options and acceleration.
     */
    public Response<JsonObject> updateOrder(String token, JsonObject changes) throws IOException {
        return m_service.updateOrder(token, changes).execute();
    }

    /**
     * The user's finished and cancelled orders.
     */
    public Response<JsonObject> getHistory(String token) throws IOException {
        return m_service.getHistory(token).execute();
    }

    /**
     * The order's state, by its id, or by its token when the id is null.
     */
    public Response<JsonObject> getOrderState(String token, Long orderId, String orderToken) throws IOException {
        return m_service.getOrderState(token, orderId, orderToken).execute();
    }

    public Response<JsonObject> getTrack(String token, long orderId) throws IOException {
        return m_service.getTrack(token, orderId).execute();
    }

    public Response<JsonObject> getDetails(String token, long orderId) throws IOException {
        return m_service.getDetails(token, orderId).execute();
    }

    public Response<JsonObject> getChat(String token, long orderId) throws IOException {
        return m_service.getChat(token, orderId).execute();
    }

    /**
     * Removes the order from the user's history.
     */
    public Response<JsonObject> deleteOrder(String token, long orderId) throws IOException {
        return m_service.deleteOrder(token, orderId).execute();
    }

    /**
     * Sends the rating, text and answers of a ride's feedback.
     */
    public Response<JsonObject> postRating(String token, JsonObject body) throws IOException {
        return m_service.postRating(token, body).execute();
    }

    /**
     * Sends a photo of a ride's feedback, Base64 JPEG.
     */
    public Response<JsonObject> postPhoto(String token, JsonObject body) throws IOException {
        return m_service.postPhoto(token, body).execute();
    }

    public Response<JsonObject> fetchPhoto(String token, long orderId, int number) throws IOException {
        return m_service.fetchPhoto(token, orderId, number).execute();
    }

    /**
     * The crew's card, with the list that the user keeps its driver in.
     */
    public Response<JsonObject> getCrew(String token, String crewId) throws IOException {
        return m_service.getCrew(token, crewId).execute();
    }

    /**
     * The crew's car and driver photos, Base64, "No photo" for one it has not.
     */
    public Response<JsonObject> getCrewPhotos(String token, String crewId) throws IOException {
        return m_service.getCrewPhotos(token, crewId).execute();
    }

    /**
     * The user's live orders with their states, those that the user made elsewhere too unless
     * own only.
     */
    public Response<JsonObject> fetchOrderStates(String token, boolean ownOnly, String timestamp, String vtmKey)
            throws IOException {
        return m_service.fetchOrderStates(token, ownOnly, timestamp, vtmKey).execute();
    }

    /**
     * The payment of a ride that ended: its method, cost and shares, and its state.
     */
    public Response<JsonObject> getOrderPayment(String token, long orderId) throws IOException {
        return m_service.getOrderPayment(token, orderId).execute();
    }

    public Response<JsonObject> holdPayment(String token, long orderId, String cardId, double amount) throws IOException {
        return m_service.holdPayment(token, orderId, cardId, amount).execute();
    }

    public Response<JsonObject> distributePayment(String token, long orderId, double cash, double bonus, double card,
            boolean confirm) throws IOException {
        return m_service.distributePayment(token, orderId, cash, bonus, card, confirm).execute();
    }

    public Response<JsonObject> confirmPayment(String token, long orderId, String type, String cardId, boolean finish)
            throws IOException {
        return m_service.confirmPayment(token, orderId, type, cardId, finish).execute();
    }

    public Response<JsonObject> startPayment(String token, long orderId) throws IOException {
        return m_service.startPayment(token, orderId).execute();
    }

    public Response<JsonObject> checkPayment(String token, long orderId) throws IOException {
        return m_service.checkPayment(token, orderId).execute();
    }

    public Response<JsonObject> applyPromoCode(String token, long orderId, String code) throws IOException {
        return m_service.applyPromoCode(token, orderId, code).execute();
    }

    /**
     * A new order from the draft; the answer's body, also when the server refuses it.
     */
    public Response<JsonObject> createOrder(String token, JsonObject order) throws IOException {
        return m_service.createOrder(token, order).execute();
    }
}
