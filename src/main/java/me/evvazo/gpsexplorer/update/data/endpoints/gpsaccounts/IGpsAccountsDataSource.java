/*
 * Contract for getting and setting account configuration keyed by an overIpApp value, implemented
 * by GpsAccountsDataSource with AsyncWorker calls.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.gpsaccounts;

import com.google.gson.JsonElement;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.GpsReturnResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IGpsAccountsDataSource {
    AsyncWorker.Call<JsonElement> getConfig(String overIpApp);

    AsyncWorker.Call<GpsReturnResponse> setConfig(String overIpApp, Map<String, Object> values);
}
