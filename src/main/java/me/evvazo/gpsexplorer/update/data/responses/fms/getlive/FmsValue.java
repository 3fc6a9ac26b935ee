/*
 * Holds one live reading as Gson reads it, keeping both the value and its own "ts" as raw,
 * unparsed strings.
 */
package me.evvazo.gpsexplorer.update.data.responses.fms.getlive;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class FmsValue {

    @SerializedName("value" ) private String value;
    @SerializedName("ts" ) private String timestamp;


    public FmsValue(String value, String timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public FmsValue() {
    }
}
