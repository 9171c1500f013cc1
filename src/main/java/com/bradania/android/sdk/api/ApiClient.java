/*
 * Holds one Retrofit service, built once at class load over a single OkHttpClient that every call
 * shares. Service methods return Call objects that callers run themselves, either synchronously
 * with execute or in the background.
 */
package com.bradania.android.sdk.api;

import com.bradania.android.sdk.Public.Server;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The HTTP calls to the SDK's servers. Every call takes its full URL, from the settings or config. */
public final class ApiClient {

    public interface Service {
        @POST
        Call<ResponseBody> postLogC(@Url String url, @Body RequestBody body);

        @POST
        Call<ResponseBody> postLogs(@Url String url, @Body RequestBody body);

        @GET
        Call<List<Server>> getServers(@Url String url);

        @GET
        Call<ResponseBody> getConfig(@Url String url);
    }

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final ApiClient instance = new ApiClient();

    public final Service service;

    private ApiClient() {
        // Connections time out after 30 s and reads after 60 s, for every call made through
        // service.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // Retrofit's build still needs a base URL, so a placeholder is given; Gson turns
        // getServers' JSON into List<Server>, while the other calls keep the raw ResponseBody.
        service = new Retrofit.Builder()
                // Unused: each call gives its full URL.
                .baseUrl("http://localhost/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Service.class);
    }

    public static ApiClient getInstance() {
        return instance;
    }
}
