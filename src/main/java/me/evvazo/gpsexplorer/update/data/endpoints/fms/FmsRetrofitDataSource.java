/*
 * Declares the two FMS GET requests on the base URL, each choosing its operation through the
 * module and action query parameters. getLive keeps the body as an untyped JsonElement because its
 * shape depends on showts, while getFields decodes straight into an FmsPageResponse array.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.fms;

import com.google.gson.JsonElement;

import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsPageResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FmsRetrofitDataSource {
    @GET(".")
    Call<JsonElement> getLive(@Query("module") String module,
                              @Query("action") String action,
                              @Query("format") String format,
                              @Query("nozlib") String nozlib,
                              @Query("showts") String showts,
                              @Query("fields") String fields,
                              @Query("deviceid") String deviceid);

    @GET(".")
    Call<FmsPageResponse[]> getFields(@Query("module") String module,
                                      @Query("action") String action,
                                      @Query("nozlib") int nozlib,
                                      @Query("format") String format,
                                      @Query("nested") boolean nested,
                                      @Query("mod") String mod,
                                      @Query("language") String language);
}
