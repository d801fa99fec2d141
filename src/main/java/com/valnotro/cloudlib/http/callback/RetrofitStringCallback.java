/*
 * Adapts a Retrofit callback to a StringCallback, turning successful bodies into JSON text and
 * failed responses or transport errors into Throwables.
 */
package com.valnotro.cloudlib.http.callback;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitStringCallback implements Callback<Object> {

    private StringCallback callback;

    public RetrofitStringCallback(StringCallback callback){
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        if(response.isSuccessful()){
            // Success means a 2xx status; the converted body is re-serialized to text with
            // fastjson.
            callback.onSuccess(JSON.toJSONString(response.body()));
        }else {
            try {
                // For a non-2xx status the error body text becomes the Throwable message; if
                // reading it fails, that IOException is reported instead.
                Throwable e = new Throwable(response.errorBody().string());
                callback.onFailure(e);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        }
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        callback.onFailure(t);
    }
}
