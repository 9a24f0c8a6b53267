package api;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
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

        @GET("addresses/search")
        Call<JsonObject> searchAddresses(@Query("city_id") int cityId, @Query("query") String query,
                @Query("street_id") String streetId, @Query("house") String house);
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

    public Response<JsonObject> searchAddresses(int cityId, String query, String streetId, String house)
            throws IOException {
        return m_service.searchAddresses(cityId, query, streetId, house).execute();
    }
}
