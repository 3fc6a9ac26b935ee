/*
 * Reads and writes account configuration for a given overIpApp value through the shared Retrofit
 * client, wrapping each request in an AsyncWorker call and checking it with
 * RetrofitUtil.assertResponse.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.gpsaccounts;

import com.google.gson.JsonElement;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.GpsReturnResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class GpsAccountsDataSource implements IGpsAccountsDataSource {

    @Override
    public AsyncWorker.Call<JsonElement> getConfig(String overIpApp) {
        // The config comes back as an untyped JsonElement, so interpreting it is left to the
        // caller.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(
                RetrofitRepository.GPS_ACCOUNTS_RETROFIT_DATA_SOURCE.getConfig("gpsaccounts", "getconfig", overIpApp, "1", "json").execute()
        ));
    }

    @Override
    public AsyncWorker.Call<GpsReturnResponse> setConfig(String overIpApp, Map<String, Object> values) {
        // Sends the request in "single" mode, and each entry of values is added as its own query
        // parameter.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(
                RetrofitRepository.GPS_ACCOUNTS_RETROFIT_DATA_SOURCE.setConfig("gpsaccounts", "setconfig", overIpApp, "single", "1", "json", values).execute()
        ));
    }
}
