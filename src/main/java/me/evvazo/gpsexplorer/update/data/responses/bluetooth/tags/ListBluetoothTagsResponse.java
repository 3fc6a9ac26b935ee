/*
 * Gson target for a reply whose "data" is a JSON object, each property value mapped to a
 * BluetoothTagModel.
 */
package me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Data;

@Data
public class ListBluetoothTagsResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Keys are the JSON object's property names; each value's own id is read separately.
     */
    @SerializedName("data")
    private Map<String, BluetoothTagModel> data;
}
