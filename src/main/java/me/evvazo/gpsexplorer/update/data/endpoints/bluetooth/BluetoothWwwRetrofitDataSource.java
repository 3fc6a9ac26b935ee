/*
 * Declares the Bluetooth endpoints served from the base URL itself; the module and action entries
 * in the query map decide whether tags or additional-data identifiers come back.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.bluetooth;

import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothListAdditionalDataIdentifierResponse;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.ListBluetoothTagsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface BluetoothWwwRetrofitDataSource {

    /**
     * The two methods share one URL, so the map passed in must carry the action that matches the
     * declared response type for the body to parse.
     */
    @GET(".")
    Call<BluetoothListAdditionalDataIdentifierResponse> loadBluetoothAdditionalIdentifier(@QueryMap Map<String, Object> options);

    @GET(".")
    Call<ListBluetoothTagsResponse> loadBluetoothTags(@QueryMap Map<String, Object> options);

}
