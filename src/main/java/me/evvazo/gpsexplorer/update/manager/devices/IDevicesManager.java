/*
 * Contract for managing per-device short-view FMS field assignments: loading and saving the shared
 * config, reading and changing slots, and refreshing the live values those slots need.
 */
package me.evvazo.gpsexplorer.update.manager.devices;

import me.evvazo.gpsexplorer.update.data.responses.GpsReturnResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IDevicesManager {
    void loadFmsShortViewConfig();

    String getFmsShortViewField(int deviceId, int index);

    boolean isShortViewConfigLoaded();

    /**
     * @param name Name of the field like total_vehicle_distance
     */
    void setFmsShortViewField(int deviceId, int index, String name);

    AsyncWorker.Call<GpsReturnResponse> saveFmsShortViewConfig();

    void reloadFmsShortViewValues();
}
