/*
 * Contract for FMS data, implemented by FmsDataSource: live values per device and field
 * descriptions per language, each delivered as an AsyncWorker call.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.fms;

import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsPageResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsGetLiveResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IFmsDataSource {
    AsyncWorker.Call<FmsGetLiveResponse> getLive(String showTs, String fields, String deviceid);

    AsyncWorker.Call<FmsPageResponse[]> getFields(String language);
}
