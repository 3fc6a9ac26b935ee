/*
 * Holds one device record parsed from JSON, each field filled from the key in its SerializedName
 * annotation. Lombok's @Data adds getters for every field, setters only for zm3Factor, zm3Delta
 * and disabled, and a constructor taking just the final fields. Gson can still fill the final
 * fields reflectively while parsing.
 */
package me.evvazo.gpsexplorer.update.data.responses.devices;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lombok.Data;

@Data
public class GetDevicesResponse {
    @SerializedName("device_id")
    private final int deviceId;

    @SerializedName("name")
    private final String name;

    @SerializedName("home_net")
    private final String homeNet;

    @SerializedName("sms_driver")
    private final String smsDriver;

    @SerializedName("sms")
    private final int sms;

    @SerializedName("drivers_book")
    private final int driversBook;

    @SerializedName("shared")
    private final int shared;

    @SerializedName("shared_by")
    private final String sharedBy;

    @SerializedName("shared_from")
    private final Date sharedFrom;

    @SerializedName("timestamp")
    private final Date timestamp;

    /**
     * The JSON key raw_bits lands in a field named bits, so callers read it through getBits rather
     * than a raw-bits accessor.
     */
    @SerializedName("raw_bits")
    private final int bits;

    @SerializedName("pm_mode")
    private final int pmMode;

    @SerializedName("fz_mode")
    private final int fzMode;

    @SerializedName("akku_status")
    private final int akkuStatus;

    @SerializedName("zm3_factor")
    private String zm3Factor;

    @SerializedName("zm3_delta")
    private String zm3Delta;

    @SerializedName("disabled")
    private boolean disabled;
}
