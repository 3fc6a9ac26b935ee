/*
 * Caches Bluetooth tags keyed by normalized MAC and maps each device id to the MACs of trailer
 * tags recently paired with it. Each updateNow picks one load: identifiers and tags together while
 * no identifiers are known, a tag reload once 10 minutes have passed since the last one, otherwise
 * only a refresh of the trailer pairing values. Every tag result triggers that refresh, which
 * needs the "trailer" identifier from the identifier list. MACs are normalized to lowercase
 * without colons wherever they are stored or looked up.
 */
package me.evvazo.gpsexplorer.update.manager.bluetooth;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalData;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalDataIdentifier;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.BluetoothTagModel;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.MathUtil;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class BluetoothManager implements IBluetoothManager {
    /**
     * One hour in milliseconds; pairing entries with older timestamps are ignored.
     */
    private static final long MAX_TIME_FOR_BLUETOOTH_PAIRING = 60 * 60 * 1000;
    private static final long INTERVAL_BETWEEN_TAG_UPDATES = 10 * 60 * 1000;

    /**
     * Keys are normalized, e.g. "AA:BB:CC" becomes "aabbcc".
     */
    private Map<String, BluetoothTagModel> allTags = new HashMap<>();
    private List<BluetoothAdditionalDataIdentifier> additionalIdentifiers = new ArrayList<>();
    /**
     * Lists hold normalized MACs, matching the keys of allTags.
     */
    private Map<Integer, List<String>> deviceIdsToTrailerBluetoothTags = new HashMap<>();

    private long lastUpdateBluetoothTags;

    @Override
    public void updateNow() {
        // The list stays empty while identifier loading fails or returns null, so the combined
        // initial load is requested again on each update.
        if (additionalIdentifiers.isEmpty()) {
            loadInitialData();
        } else if (SystemClock.elapsedRealtime() - lastUpdateBluetoothTags >= INTERVAL_BETWEEN_TAG_UPDATES) {
            loadBluetoothTags();
        } else {
            loadBluetoothTagValues();
        }
    }

    @Override
    public void loadInitialData() {
        // Stamped when requesting, not on success, so the 10-minute tag interval counts from this
        // request.
        lastUpdateBluetoothTags = SystemClock.elapsedRealtime();
        AsyncWorker.any(res -> {
                    // Identifiers are stored before tags because handling the tags starts the
                    // value refresh, which looks up the trailer identifier.
                    handleIdentifierResult((BluetoothAdditionalDataIdentifier[]) res.get("identifier"));
                    handleTagsResult((BluetoothTagModel[]) res.get("tags"));
                }, Logger::e,
                Repository.BLUETOOTH_DATA_SOURCE.loadAdditionalIdentifier().name("identifier"),
                Repository.BLUETOOTH_DATA_SOURCE.loadBluetoothTags().name("tags"));
    }

    @Override
    public Collection<BluetoothTagModel> getTrailerBluetoothTagsForDeviceId(int deviceId) {
        List<BluetoothTagModel> result = new ArrayList<>();
        List<String> macs = deviceIdsToTrailerBluetoothTags.get(deviceId);
        if (macs == null) {
            return null;
        }
        for(String mac : macs) {
            // MACs from the tag cache that no longer match are skipped.
            BluetoothTagModel bluetoothTag = allTags.get(mac.replace(":", "").toLowerCase());
            if (bluetoothTag == null) {
                continue;
            }
            result.add(bluetoothTag);
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    private void loadBluetoothTags() {
        Logger.d();
        lastUpdateBluetoothTags = SystemClock.elapsedRealtime();
        Repository.BLUETOOTH_DATA_SOURCE.loadBluetoothTags().success(this::handleTagsResult).fail(Logger::e).run();
    }

    private void handleIdentifierResult(BluetoothAdditionalDataIdentifier[] result) {
        if (result == null) {
            return;
        }

        // The previous identifiers are replaced only when a non-null result arrives.
        additionalIdentifiers.clear();
        additionalIdentifiers.addAll(Arrays.asList(result));

    }

    private void handleTagsResult(BluetoothTagModel[] result) {
        if (result == null) {
            return;
        }

        // The whole cache is replaced, so tags missing from the new result disappear.
        allTags.clear();
        for (BluetoothTagModel tag : result) {
            // Key by lowercase mac without colons
            allTags.put(tag.getMacAddress().toLowerCase().replace(":",""), tag);
        }

        // Pairings are refreshed right away for the new tag set.
        loadBluetoothTagValues();
    }

    private void loadBluetoothTagValues() {
        // Find id of trailer marker
        BluetoothAdditionalDataIdentifier trailerIdentifier = null;
        for (BluetoothAdditionalDataIdentifier additionalDataIdentifier : additionalIdentifiers) {
            // First identifier named "trailer", ignoring case.
            if (additionalDataIdentifier.getName().equalsIgnoreCase("trailer")) {
                trailerIdentifier = additionalDataIdentifier;
                break;
            }
        }
        if (trailerIdentifier == null) {
            Logger.d("Unable to find trailer identifier");
            return;
        }

        // Load all trailer data
        List<String> macsToLoad = new ArrayList<>();
        for (BluetoothTagModel tag : allTags.values()) {
            // The MACs are sent as the tag list returned them, not normalized.
            macsToLoad.add(tag.getMacAddress());
        }

        Repository.BLUETOOTH_DATA_SOURCE
                .loadAdditionalData(trailerIdentifier.getId(), macsToLoad.toArray(new String[0]))
                .success(result -> {
                    // Rebuilt from scratch on each successful result; a failure leaves the
                    // previous mapping in place.
                    deviceIdsToTrailerBluetoothTags.clear();

                    long currentTime = System.currentTimeMillis();
                    for (BluetoothAdditionalData additionalData : result) {
                        // Only timestamped entries with value 1.0 from the last hour count; one
                        // stamped 61 minutes ago is 3660000 ms old, over 3600000, and is skipped.
                        if (additionalData.getTimestamp() == null ||
                                !MathUtil.equals(additionalData.getValue(), 1.0) ||
                                currentTime - additionalData.getTimestamp().getTime() > MAX_TIME_FOR_BLUETOOTH_PAIRING) {
                            continue;
                        }
                        List<String> macAddresses = deviceIdsToTrailerBluetoothTags.get(additionalData.getDeviceId());
                        if (macAddresses == null) {
                            macAddresses = new ArrayList<>();
                            deviceIdsToTrailerBluetoothTags.put(additionalData.getDeviceId(), macAddresses);
                        }
                        macAddresses.add(additionalData.getMacAddress().toLowerCase().replace(":",""));
                    }
                })
                .fail(Logger::e)
                .run();
    }
}
