/*
 * Loads the device list through the shared Retrofit devices client and turns the checked array
 * response into a List.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.devices;

import java.util.Arrays;
import java.util.List;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.devices.GetDevicesResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class DevicesDataSource implements IDevicesDataSource {

    @Override
    public AsyncWorker.Call<List<GetDevicesResponse>> getDevices() {
        // Arrays.asList wraps the array as a fixed-size list, so callers cannot add or remove
        // entries.
        return AsyncWorker.call(() -> Arrays.asList(RetrofitUtil.assertResponse(RetrofitRepository.DEVICES_RETROFIT_REPOSITORY.getDevices().execute())));
    }
}
