/*
 * Declares the account configuration GET requests on the base URL, told apart by the action query
 * parameter; getConfig returns raw JSON while setConfig decodes a GpsReturnResponse.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.gpsaccounts;

import com.google.gson.JsonElement;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.GpsReturnResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface GpsAccountsRetrofitDataSource {
    @GET(".")
    Call<JsonElement> getConfig(@Query("module") String module,
                                @Query("action") String action,
                                @Query("overipapp") String overipapp,
                                @Query("nozlib") String nozlib,
                                @Query("format") String format);

    @GET(".")
    Call<GpsReturnResponse> setConfig(@Query("module") String module,
                                      @Query("action") String action,
                                      @Query("overipapp") String overipapp,
                                      @Query("mode") String mode,
                                      @Query("nozlib") String nozlib,
                                      @Query("format") String format,
                                      @QueryMap Map<String, Object> values);
}
