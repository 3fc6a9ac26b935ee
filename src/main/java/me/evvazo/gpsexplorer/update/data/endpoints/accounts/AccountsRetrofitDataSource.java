/*
 * Declares the Retrofit endpoints for accounts. Both use the base URL itself ("."), so the server
 * tells the operations apart only by the entries of the passed map.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.accounts;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.SuccessResponse;
import me.evvazo.gpsexplorer.update.data.responses.accounts.RegisterAccountResponse;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface AccountsRetrofitDataSource {

    /**
     * Registration is sent as a form-encoded POST body, so its values, including the password, do
     * not appear in the URL.
     */
    @POST(".")
    @FormUrlEncoded
    Call<RegisterAccountResponse> registerAccount(@FieldMap Map<String, Object> options);

    /**
     * Every map entry is appended to the query string of this GET.
     */
    @GET(".")
    Call<SuccessResponse> resendEmail(@QueryMap Map<String, Object> options);

}
