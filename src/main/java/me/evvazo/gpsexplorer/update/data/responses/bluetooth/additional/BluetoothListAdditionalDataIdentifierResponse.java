/*
 * Gson target for a reply holding a success flag and an array of BluetoothAdditionalDataIdentifier
 * entries.
 */
package me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class BluetoothListAdditionalDataIdentifierResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Stays null when the JSON has no "data" key.
     */
    @SerializedName("data")
    private BluetoothAdditionalDataIdentifier[] data;

}
