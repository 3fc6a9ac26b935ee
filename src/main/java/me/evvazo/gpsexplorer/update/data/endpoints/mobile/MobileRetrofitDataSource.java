/*
 * Retrofit interface for the mobile device endpoints, sending form-encoded fields that carry
 * account credentials in each request.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.mobile;

import com.google.gson.JsonArray;

import me.evvazo.gpsexplorer.update.data.responses.SuccessResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HTTP;
import retrofit2.http.POST;

public interface MobileRetrofitDataSource {

    /**
     * The result stays a raw Gson JsonArray, so callers must read its elements themselves.
     */
    @POST("mobile/register/explorer")
    @FormUrlEncoded
    Call<JsonArray> createNewMobileDevice(
            @Field("device_name") String deviceName,
            @Field("phone") String phone,
            @Field("email") String email,
            @Field("user") String userName,
            @Field("password") String password,
            @Field("nometa") int noMeta
    );

    @HTTP(method = "DELETE", path = "mobile/device", hasBody = true)
    @FormUrlEncoded
    Call<SuccessResponse> deleteMobileDevice(
            @Field("user") String userName,
            @Field("password") String password,
            @Field("devices") String deviceIds,
            @Field("nometa") int noMeta
    );
}
