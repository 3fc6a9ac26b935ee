/*
 * Caches FMS data from three sources: live values per device, the field catalogue, and favorite
 * field groups from the account config. Live values are always requested for a fixed base set of
 * fields plus any extra names supplied through `setAdditionalFieldsToLoad`. Each successful load
 * replaces its cache completely. Failures are only logged, so lookups keep returning the last
 * loaded data or null.
 */
package me.evvazo.gpsexplorer.update.manager.fms;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsBlockResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsFieldResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsPageResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsValue;
import me.evvazo.gpsexplorer.update.data.responses.gpsaccounts.FmsFavoritesGroupResponse;
import me.evvazo.gpsexplorer.update.utils.ArrayHelper;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class FmsCacheManager implements IFmsCacheManager {
    /**
     * Base fields requested on every live load, whatever extra fields are configured.
     */
    private static final String[] FIELDS = new String[]{
            "total_vehicle_distance",
            "gps_km",
            "calibration_km",
            "calibration_km_ref",
            "calibration_km_ref_gps",
    };

    /**
     * Device id to (field name to latest value), replaced completely by each successful
     * `loadFmsValues`.
     */
    private final Map<Integer, Map<String, FmsValue>> cache = new HashMap<>();
    /**
     * Name lookup for the catalogue. `sortedFields` keeps the same fields in the order the server
     * returned them.
     */
    private final Map<String, FmsFieldResponse> fieldCache = new HashMap<>();
    private final List<FmsFieldResponse> sortedFields = new ArrayList<>();
    private final Map<String, FmsFavoritesGroupResponse> favorites = new HashMap<>();

    private AsyncWorker.Call<?> loadFmsValuesCall;
    private List<String> additionalFmsFields = new ArrayList<>();

    @Override
    public void loadFmsValues() {
        // Cancels any request still in flight, so only the newest field list can fill the cache.
        if (loadFmsValuesCall != null) {
            loadFmsValuesCall.cancel();
            loadFmsValuesCall = null;
        }

        // The union of base and extra fields, with duplicates dropped. Set order is unspecified,
        // so the order inside the comma-joined list can vary.
        Set<String> fieldsToLoad = new HashSet<>();
        fieldsToLoad.addAll(Arrays.asList(FIELDS));
        fieldsToLoad.addAll(additionalFmsFields);

        loadFmsValuesCall = Repository.FMS_DATA_SOURCE.getLive("0", ArrayHelper.join(fieldsToLoad, ","), null)
                .success(response -> {
                    cache.clear();
                    for (Map.Entry<String, Map<String, FmsValue>> entry : response.getDevices().entrySet()) {
                        // Device keys arrive as strings and are parsed to ints to match
                        // `getFmsValue`.
                        cache.put(Integer.parseInt(entry.getKey()), entry.getValue());
                    }
                })
                .fail(Logger::e)
                .always(() -> loadFmsValuesCall = null)
                .run();
    }

    @Override
    public void loadFmsFields() {
        // The catalogue is always requested with this fixed language code.
        String language = "de_de";
        Repository.FMS_DATA_SOURCE.getFields(language)
                .success(response -> {
                    fieldCache.clear();
                    sortedFields.clear();
                    for (FmsPageResponse pageResponse : response) {
                        for (FmsBlockResponse block : pageResponse.getBlocks()) {
                            for (FmsFieldResponse field : block.getFields()) {
                                // If a name appears in more than one block, the later field wins
                                // in `fieldCache`, while `sortedFields` keeps both.
                                fieldCache.put(field.getName(), field);
                                sortedFields.add(field);
                                // Gives each field a back-reference to its block, so callers
                                // holding only the field can reach its block.
                                field.setBlock(block);
                            }
                        }
                    }
                })
                .fail(Logger::e)
                .run();
    }

    @Override
    public void loadFmsFavorites() {
        Repository.GPS_ACCOUNTS_DATA_SOURCE.getConfig("FMSFAVCONFIG")
                .success(json -> {
                    // A missing or non-object response leaves the existing favorites untouched.
                    if (json == null || !json.isJsonObject()) return;

                    // As with the short-view config, the favorites map is a JSON string nested
                    // inside the config object.
                    String favString = json.getAsJsonObject().get("favorites").getAsString();
                    if (favString == null || favString.isEmpty()) return;

                    Type type = new TypeToken<Map<String, FmsFavoritesGroupResponse>>() {
                    }.getType();

                    Map<String, FmsFavoritesGroupResponse> parsedFavorites = Repository.GSON.fromJson(favString, type);

                    favorites.clear();
                    favorites.putAll(parsedFavorites);
                })
                .fail(Logger::e)
                .run();
    }

    @Override
    public void setAdditionalFieldsToLoad(Collection<String> fields) {
        // Only stores the names. The next `loadFmsValues` call applies them.
        additionalFmsFields.clear();
        additionalFmsFields.addAll(fields);
    }

    @Override
    public FmsValue getFmsValue(int deviceId, String field) {
        Map<String, FmsValue> values = cache.get(deviceId);
        if (values == null) return null;

        return values.get(field);
    }

    @Override
    public FmsFieldResponse getField(String name) {
        return fieldCache.get(name);
    }

    @Override
    public Collection<FmsFieldResponse> getAllFields() {
        return Collections.unmodifiableCollection(sortedFields);
    }

    @Override
    public boolean isFavorite(String name) {
        // Does a linear scan over every group's field array. The result is true as soon as any
        // group contains the name.
        for (FmsFavoritesGroupResponse favGroup : favorites.values()) {
            if (Arrays.asList(favGroup.getFields()).contains(name)) return true;
        }

        return false;
    }

    /**
     * A periodic update only refreshes live values. The field catalogue and favorites are reloaded
     * only by their own load calls.
     */
    @Override
    public void updateNow() {
        loadFmsValues();
    }
}
