/*
 * Retrofit declarations for POSTing to a caller-given URL with a header map, either as multipart
 * uploads built from prepared parts or as a single raw or form-encoded body.
 */
package com.valnotro.cloudlib.http.api;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

/**
 * Description:
 * 上传功能
 */

public interface UpLoadApi {
    @Multipart
    @POST
    Call<Object> uploadFileApi(@HeaderMap Map<String, Object> headers,
                               @Url String fileUrl, @Part MultipartBody.Part image);

    /**
     * The text goes out as a part named body alongside the file part.
     */
    @Multipart
    @POST
    Call<Object> uploadFileStringApi(@HeaderMap Map<String, Object> headers,
                                     @Url String fileUrl,
                                     @Part("body") RequestBody text,
                                     @Part MultipartBody.Part image);

    /**
     * Each element of the list becomes its own part, so callers must build the name and file name
     * into every part.
     */
    @Multipart
    @POST
    Call<Object> uploadFilesApi(@HeaderMap Map<String,Object> headers, @Url String url,
                                 @Part List<MultipartBody.Part> file);

    /**
     * Here each map key becomes a part name and its RequestBody becomes that part's content.
     */
    @Multipart
    @POST
    Call<Object> uploadFilesApi(@HeaderMap Map<String,Object> headers, @Url String url,
                                 @PartMap Map<String,RequestBody> fileMap);

    @POST
    Call<Object> uploadApi(@HeaderMap Map<String,Object> headers, @Url String url,@Body RequestBody body);

    /**
     * Shares its name with the overload below; Java picks by argument type, so a map sends form
     * fields and a RequestBody is sent as-is.
     */
    @FormUrlEncoded
    @POST
    Call<Object> uploadStringApi(@HeaderMap Map<String,Object> headers, @Url String url,
                                  @FieldMap Map<String,Object> body);

    @POST
    Call<Object> uploadStringApi(@HeaderMap Map<String,Object> headers, @Url String url,
                                  @Body RequestBody body);
}
