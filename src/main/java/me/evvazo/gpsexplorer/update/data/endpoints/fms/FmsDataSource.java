/*
 * Reads live FMS values and FMS field descriptions through the shared Retrofit client, each
 * wrapped in an AsyncWorker call. getLive fetches untyped JSON because the body has two shapes:
 * with showTs "1" it decodes straight into FmsGetLiveResponse, otherwise the plain
 * device-to-field-to-string map is rebuilt into the same type with "0" timestamps. getFields asks
 * for the nested field list in the given language.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.fms;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsPageResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsGetLiveResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsValue;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class FmsDataSource implements IFmsDataSource {
    @Override
    public AsyncWorker.Call<FmsGetLiveResponse> getLive(String showTs, String fields, String deviceId) {
        return AsyncWorker.call(() -> {
            JsonElement response = RetrofitUtil.assertResponse(RetrofitRepository.FMS_RETROFIT_DATA_SOURCE.getLive("fms", "get_live", "json", "1", showTs, fields, deviceId).execute());
            // A body that is not a JSON object, such as an array, a primitive or a JSON null,
            // makes the call yield null instead of an exception.
            if (!response.isJsonObject())
                return null;

            // Only the exact string "1" selects the timestamped shape; null or any other value
            // takes the conversion path below.
            if ("1".equals(showTs))
                return Repository.GSON.fromJson(response, FmsGetLiveResponse.class);
            else {
                // Without timestamps the server returns plain values; wrap them with a "0" timestamp
                Type simpleResponseType = new TypeToken<Map<String, Map<String, String>>>() {
                }.getType();
                Map<String, Map<String, String>> simpleResponse = Repository.GSON.fromJson(response, simpleResponseType);
                Map<String, Map<String, FmsValue>> result = new HashMap<>();
                for (Map.Entry<String, Map<String, String>> entry : simpleResponse.entrySet()) {
                    Map<String, FmsValue> deviceMap = new HashMap<>();
                    result.put(entry.getKey(), deviceMap);
                    for (Map.Entry<String, String> fieldEntry : entry.getValue().entrySet())
                        deviceMap.put(fieldEntry.getKey(), new FmsValue(fieldEntry.getValue(), "0"));
                }
                return new FmsGetLiveResponse("0", result);
            }

        });
    }

    @Override
    public AsyncWorker.Call<FmsPageResponse[]> getFields(String language) {
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.FMS_RETROFIT_DATA_SOURCE.getFields("utility", "getfields", 1, "json", true, "fms", language).execute()));
    }
}
