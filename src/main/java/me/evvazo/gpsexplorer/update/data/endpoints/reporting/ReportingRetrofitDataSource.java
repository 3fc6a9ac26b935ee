/*
 * Declares the reporting request: one GET with each argument sent as the query parameter its
 * annotation names, the JSON body read as a ReportingValue map.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.reporting;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.reporting.ReportingValue;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ReportingRetrofitDataSource {

    /**
     * "." resolves to the base URL itself, so only the query varies.
     */
    @GET(".")
    Call<Map<String, ReportingValue>> get(
            @Query("module") String module,
            @Query("action") String action,
            @Query("format") String format,
            @Query("nozlib") String nozlib,
            @Query("mode") String mode,
            @Query("deviceid") String deviceId,
            @Query("from") String from,
            @Query("to") String to
    );

}
