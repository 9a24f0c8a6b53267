package api;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The taxi service's HTTP API. Every answer is {"code": int, "data": {...}}, code 0 on success.
 * The server's address is the api_base_url setting; the system property taxophone.api.url
 * overrides it.
 */
public class ApiClient {
    private final Service m_service;

    interface Service {
        @GET("cities")
        Call<JsonObject> getCities();

        @GET("crew_types")
        Call<JsonObject> getCrewTypes(@Query("city_id") int cityId);

        @GET("time_zone")
        Call<JsonObject> getTimeZone(@Query("city_id") int cityId);

        @POST("calculate_cost")
        Call<JsonObject> calculatePreliminaryCost(@Query("session_id") String sessionId, @Body JsonObject request);
    }

    public static ApiClient getInstance() {
        return SessionCache.getInstance().get(ApiClient.class, ApiClient::new);
    }

    private ApiClient() {
        String url = System.getProperty("taxophone.api.url",
                TaxophoneApplication.instance().getString(R.string.api_base_url));
        m_service = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public Response<JsonObject> getCities() throws IOException {
        return m_service.getCities().execute();
    }

    /**
     * The city's tariffs, each with its requirements.
     */
    public Response<JsonObject> getCrewTypes(int cityId) throws IOException {
        return m_service.getCrewTypes(cityId).execute();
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
        return m_service.calculatePreliminaryCost(sessionId, request).execute();
    }
}
