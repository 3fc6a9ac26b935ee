/*
 * Keeps a per-device table that maps display slot indexes to FMS field names, loaded from and
 * saved to the account config key "FMSSHORTVIEW" as a JSON string under "config". After a
 * successful load, or when `reloadFmsShortViewValues` is called, every distinct field name in the
 * table is handed to the FMS cache manager, which then refetches live values. Edits made through
 * `setFmsShortViewField` stay local until `saveFmsShortViewConfig` is called and its call is run.
 */
package me.evvazo.gpsexplorer.update.manager.devices;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.GpsReturnResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class DevicesManager implements IDevicesManager {

    /**
     * Outer key is the device id as a decimal string and inner key is the slot index as a string,
     * because the map round-trips through JSON. For example, device 7 with slot 0 set to gps_km is
     * stored as {"7": {"0": "gps_km"}}.
     */
    private final Map<String, Map<String, String>> fmsShortViewFields = new HashMap<>();
    /**
     * Set before the request starts and cleared in `always`, so it is false again after both
     * success and failure.
     */
    private boolean loadingShortViewConfig;

    @Override
    public void loadFmsShortViewConfig() {
        loadingShortViewConfig = true;
        Repository.GPS_ACCOUNTS_DATA_SOURCE.getConfig("FMSSHORTVIEW")
                .success(jsonConfig -> {

                    // The config payload is itself a JSON string, so it is parsed a second time
                    // below.
                    String fmsShortViewFieldsString = jsonConfig.getAsJsonObject().get("config").getAsString();
                    if (fmsShortViewFieldsString == null || fmsShortViewFieldsString.isEmpty()) {
                        Logger.i("GpsAccounts config has no data");
                        return;
                    }

                    Type fmsShortViewFieldsType = new TypeToken<Map<String, Map<String, String>>>() {
                    }.getType();
                    Map<String, Map<String, String>> parsedConfig = Repository.GSON.fromJson(fmsShortViewFieldsString, fmsShortViewFieldsType);
                    if (parsedConfig == null) {
                        Logger.i("parsed response is null");
                        return;
                    }
                    // The table is cleared only after parsing succeeds, so an empty or unparseable
                    // payload leaves the previous table in place.
                    fmsShortViewFields.clear();
                    fmsShortViewFields.putAll(parsedConfig);

                    // Pushes the new field names to the FMS cache at once so live values for them
                    // get loaded.
                    reloadFmsShortViewValues();
                })
                .fail(Logger::e)
                .always(() -> loadingShortViewConfig = false)
                .run();
    }

    @Override
    public String getFmsShortViewField(int deviceId, int index) {
        // Returns null both when the device has no entry and when the slot is unset.
        Map<String, String> deviceFields = fmsShortViewFields.get(String.valueOf(deviceId));
        if (deviceFields == null) return null;
        return deviceFields.get(String.valueOf(index));
    }

    @Override
    public boolean isShortViewConfigLoaded() {
        return !loadingShortViewConfig;
    }

    @Override
    public void setFmsShortViewField(int deviceId, int fieldId, String name) {
        Map<String, String> deviceFields = fmsShortViewFields.get(String.valueOf(deviceId));
        // The device map is created on demand. When the name is null and the device had no entry,
        // the empty map is added and then removed again below, so the table ends up unchanged.
        if (deviceFields == null) {
            deviceFields = new HashMap<>();
            fmsShortViewFields.put(String.valueOf(deviceId), deviceFields);
        }

        if (name == null) {
            deviceFields.remove(String.valueOf(fieldId));

            // Drop the device entry once it has no fields left.
            if (deviceFields.isEmpty()) {
                fmsShortViewFields.remove(String.valueOf(deviceId));
            }
        } else {
            deviceFields.put(String.valueOf(fieldId), name);
        }
    }

    @Override
    public AsyncWorker.Call<GpsReturnResponse> saveFmsShortViewConfig() {
        // Serializes the whole table into the same shape `loadFmsShortViewConfig` reads back. The
        // call is returned without being run, so nothing is sent until the caller runs it.
        return Repository.GPS_ACCOUNTS_DATA_SOURCE.setConfig("FMSSHORTVIEW", new HashMap<String, Object>() {
            {
                put("config", Repository.GSON.toJson(fmsShortViewFields));
            }
        });
    }

    @Override
    public void reloadFmsShortViewValues() {
        // A set, so a field used by several devices or slots is requested once. For example,
        // {1:{0:gps_km}, 2:{0:gps_km, 1:calibration_km}} yields {gps_km, calibration_km}.
        Set<String> additionalFields = new HashSet<>();
        for (Map.Entry<String, Map<String, String>> deviceFields : fmsShortViewFields.entrySet()) {
            Map<String, String> fields = deviceFields.getValue();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue() == null || field.getValue().isEmpty()) continue;

                additionalFields.add(field.getValue());
            }
        }
        // Order matters here: the extra fields must be set before `loadFmsValues` builds its
        // request.
        Repository.FMS_CACHE_MANAGER.setAdditionalFieldsToLoad(additionalFields);
        Repository.FMS_CACHE_MANAGER.loadFmsValues();
    }


}
