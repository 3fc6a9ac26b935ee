/*
 * Gson mapping of one tag record whose JSON keys differ from its field names, such as "lat" to
 * latitude and "device_ts" to deviceTimestamp; Lombok supplies accessors.
 */
package me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class BluetoothTagModel {

    /**
     * The JSON "id" is read into a long, unlike the int deviceId.
     */
    @SerializedName("id")
    private long tagId;

    @SerializedName("macaddress")
    private String macAddress;

    @SerializedName("name")
    private String name;

    /**
     * Coordinates are floats, so Gson narrows JSON numbers to single precision.
     */
    @SerializedName("lat")
    private float latitude;

    @SerializedName("lng")
    private float longitude;

    @SerializedName("icon")
    private String icon;

    @SerializedName("device_id")
    private int deviceId;

    /**
     * This and the created and modified values stay as raw strings; no date parsing happens here.
     */
    @SerializedName("device_ts")
    private String deviceTimestamp;

    @SerializedName("status")
    private int status;

    @SerializedName("created")
    private String createdDate;

    @SerializedName("modified")
    private String modifiedDate;

}
