/*
 * Retrofit interface for reading messages with one GET on the base URL, where module and action
 * choose the operation.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.message;

import me.evvazo.gpsexplorer.update.data.responses.messenger.MessengerResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MessageRetrofitDataSource {

    /**
     * requestBefore is an Integer so that it can be null and dropped from the query together with
     * id.
     */
    @GET(".")
    Call<MessengerResponse> getMessages(@Query("module") String module, @Query("action") String action,
                                        @Query("deviceid") int deviceId, @Query("nozlib") int nozlib, @Query("inout") int inOut,
                                        @Query("count") int count, @Query("format") String format, @Query("before") Integer requestBefore,
                                        @Query("id") String id
    );

}
