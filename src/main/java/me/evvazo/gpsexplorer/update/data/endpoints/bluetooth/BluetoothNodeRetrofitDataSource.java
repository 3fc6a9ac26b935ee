/*
 * Declares the one Retrofit endpoint that fetches the latest additional Bluetooth data for an
 * identifier and a set of MAC addresses, returned as a JSON array.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.bluetooth;

import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BluetoothNodeRetrofitDataSource {
    /**
     * The path is relative, so it resolves against the Retrofit instance's base URL. The three
     * parameters are appended to the query string as ident, mac and nometa.
     */
    @GET("bluetooth/additional/last")
    Call<BluetoothAdditionalData[]> loadAdditionalData(@Query("ident") int ident,
                                                       @Query("mac") String mac,
                                                       @Query("nometa") int noMeta);
}
