/*
 * Gson target for a live-data reply: the "ts" string plus a "devices" object nested two levels
 * deep, so a reading is reached by outer key, then inner key, giving an FmsValue.
 */
package me.evvazo.gpsexplorer.update.data.responses.fms.getlive;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.Data;

@Data
public class FmsGetLiveResponse {

    @SerializedName("ts" ) private String timestamp;
    @SerializedName("devices" ) private Map<String, Map<String, FmsValue>> devices;

    public FmsGetLiveResponse(String timestamp, Map<String, Map<String, FmsValue>> devices) {
        this.timestamp = timestamp;
        this.devices = devices;
    }

    public FmsGetLiveResponse() {
    }
}
