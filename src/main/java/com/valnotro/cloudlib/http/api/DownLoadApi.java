/*
 * Retrofit declarations for file downloads by GET to a caller-given URL with headers and optional
 * query parameters, returning the raw response body.
 */
package com.valnotro.cloudlib.http.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Description:
 * 下载功能
 */

public interface DownLoadApi {

    /**
     * Streaming leaves the body unbuffered, so the caller must read and then close it.
     */
    @Streaming
    @GET
    Call<ResponseBody> downLoadApi(@HeaderMap Map<String, Object> headers,
                               @Url String fileUrl, @QueryMap Map<String,Object> params);
    @Streaming
    @GET
    Call<ResponseBody> downLoadApi(@HeaderMap Map<String, Object> headers, @Url String fileUrl);
}
