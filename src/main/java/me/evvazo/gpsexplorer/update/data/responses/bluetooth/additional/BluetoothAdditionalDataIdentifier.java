/*
 * Gson maps the JSON keys id and name onto these fields; Lombok generates the accessors, equals
 * and hashCode.
 */
package me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class BluetoothAdditionalDataIdentifier {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
}
