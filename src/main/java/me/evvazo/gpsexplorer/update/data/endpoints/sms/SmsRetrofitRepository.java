/*
 * One GET to the base URL with every map entry as a query parameter, parsed into SuccessResponse.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.sms;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.SuccessResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface SmsRetrofitRepository {

    @GET(".")
    Call<SuccessResponse> sendSms(@QueryMap Map<String, Object> options);

}
