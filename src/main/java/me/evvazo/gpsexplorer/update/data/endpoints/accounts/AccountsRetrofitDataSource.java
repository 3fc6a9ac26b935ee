package me.evvazo.gpsexplorer.update.data.endpoints.accounts;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.SuccessResponse;
import me.evvazo.gpsexplorer.update.data.responses.accounts.RegisterAccountResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface AccountsRetrofitDataSource {

    @GET(".")
    Call<RegisterAccountResponse> registerAccount(@QueryMap Map<String, Object> options);

    @GET(".")
    Call<SuccessResponse> resendEmail(@QueryMap Map<String, Object> options);

}
