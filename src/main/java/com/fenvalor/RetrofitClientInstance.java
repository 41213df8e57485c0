/*
 * Builds a Retrofit for each backend service. All of them share one OkHttpClient, Gson conversion,
 * RxJava2 call adapters and main-thread callbacks. Every factory goes through create, which swaps
 * in the host system property when it is set, so one setting redirects every service. Each call
 * builds a new Retrofit rather than reusing one. The gamification factory derives a client that
 * adds a bearer token, and it picks the sandbox base only when env is exactly "sandbox".
 */
package com.fenvalor;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * @hide
 */
public class RetrofitClientInstance {
    // The setting that points every service at one host instead (e.g. http://127.0.0.1:8080/)
    public static final String HOST_PROPERTY = "fenvalor.host";

    private static final String BASE_URL = "https://api.fenvalor.example/";
    private static final String APP_INBOX_URL = "https://inbox-service.example/";
    private static final String ANALYTIC_URL = "https://analytic.example/";
    private static final String DATA_URL = "https://sandbox-data.example/";
    private static final String DATA_PRODUCTION_URL = "https://data.example/";
    private static final String DELIVERY_URL = "https://sandbox-delivery.example/";
    private static final String DELIVERY_PRODUCTION_URL = "https://delivery.example/";
    private static final String GAMIFICATION_URL = "https://sandbox-gamification.example/";
    private static final String GAMIFICATION_PRODUCTION_URL = "https://gamification.example/";
    // one client, its connections and threads shared by every service
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static String host(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        // Read on every call, so setting the property affects only Retrofit instances built
        // afterwards.
        return host != null ? host : url;
    }

    static Retrofit getRetrofitInstance() {
        return create(BASE_URL, CLIENT);
    }

    static Retrofit getRetrofitAppInboxInstance() {
        return create(APP_INBOX_URL, CLIENT);
    }

    static Retrofit getRetrofitAnalyticInstance() {
        return create(ANALYTIC_URL, CLIENT);
    }

    static Retrofit getRetrofitDataInstance() {
        return create(DATA_URL, CLIENT);
    }

    static Retrofit getRetrofitDataProductionInstance() {
        return create(DATA_PRODUCTION_URL, CLIENT);
    }

    static Retrofit getRetrofitDeliveryInstance() {
        return create(DELIVERY_URL, CLIENT);
    }

    static Retrofit getRetrofitDeliveryProductionInstance() {
        return create(DELIVERY_PRODUCTION_URL, CLIENT);
    }

    static Retrofit getGamificationInstance(String token, String env) {
        // newBuilder keeps the shared client's connection pool and dispatcher and adds an
        // interceptor that sets Authorization to "Bearer " plus the token; a null token yields
        // "Bearer null".
        OkHttpClient client = CLIENT.newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token)
                        .build()))
                .build();
        // Any env other than "sandbox", including null, selects the production URL.
        return create("sandbox".equals(env) ? GAMIFICATION_URL : GAMIFICATION_PRODUCTION_URL, client);
    }

    private static Retrofit create(String url, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(host(url))
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post) // as on a device: callbacks on the main thread
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
