package com.valnotro.cloudlib.http;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Keeps one Retrofit per base URL, all on one OkHttpClient. JSON replies are parsed by fastjson
 * into the Object that RetrofitStringCallback turns back into text; ResponseBody replies are
 * left to Retrofit's own converter.
 */
public class RetrofitManager {

    /**
     * Base URL of the Retrofit used by the overloads without one: their @Url values are absolute,
     * so this address is never requested.
     */
    private static final String STRING_BASE_URL = "http://localhost/";

    private static RetrofitManager instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Map<String, Retrofit> retrofits = new HashMap<>();

    public static synchronized RetrofitManager getInstance() {
        if (instance == null) {
            instance = new RetrofitManager();
        }
        return instance;
    }

    public synchronized Retrofit getRetrofit(String baseUrl) {
        Retrofit retrofit = retrofits.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit;
    }

    public Retrofit getStringRetrofit() {
        return getRetrofit(STRING_BASE_URL);
    }
}
