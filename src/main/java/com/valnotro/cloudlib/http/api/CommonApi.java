/*
 * Retrofit declarations for generic requests in which each call passes its own full URL and header
 * map, optionally with query parameters for GET or form fields for POST.
 */
package com.valnotro.cloudlib.http.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Description:
 * JSON数据
 */
public interface CommonApi {

    @GET
    Call<Object> executeGet(@HeaderMap Map<String, Object> headers, @Url String url, @QueryMap Map<String,Object> params);

    @GET
    Call<Object> executeGet(@HeaderMap Map<String, Object> headers, @Url String url);

    /**
     * Fields go out form-encoded, while the map-free POST overload below sends no body fields.
     */
    @FormUrlEncoded
    @POST
    Call<Object> executePost(@HeaderMap Map<String, Object> headers, @Url String url, @FieldMap Map<String,Object> body);

    @POST
    Call<Object> executePost(@HeaderMap Map<String, Object> headers, @Url String url);
}
