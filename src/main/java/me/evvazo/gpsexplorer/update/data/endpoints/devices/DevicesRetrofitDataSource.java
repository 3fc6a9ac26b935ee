/*
 * Retrofit declaration of a GET on the relative "devices" path; the JSON body is decoded into a
 * GetDevicesResponse array.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.devices;

import me.evvazo.gpsexplorer.update.data.responses.devices.GetDevicesResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface DevicesRetrofitDataSource {
    @GET("devices")
    Call<GetDevicesResponse[]> getDevices();
}
