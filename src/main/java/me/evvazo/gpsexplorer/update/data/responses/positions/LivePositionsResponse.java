/*
 * Carries one device's live position and status as read from JSON, with each field bound to its
 * JSON key by the SerializedName annotations. Because all fields are final, Lombok generates
 * getters but no setters. The all-args constructor takes the fields in declaration order, so
 * reordering or inserting fields changes its parameter list.
 */
package me.evvazo.gpsexplorer.update.data.responses.positions;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class LivePositionsResponse {
    @SerializedName("device_id") private final int deviceId;
    @SerializedName("name") private final String name;
    @SerializedName("shared") private final int shared;
    @SerializedName("pm_mode") private final int pmMode;
    @SerializedName("position_age") private final int positionAgeMinutes;
    @SerializedName("pk") private final long pk;
    /**
     * The JSON key "seit" is read into a Date, and the separate "seit_sec" key below is read into
     * a long, so the two are parsed independently of each other.
     */
    @SerializedName("seit") private final Date seit;
    @SerializedName("seit_sec") private final long seitSeconds;
    @SerializedName("fms_time") private final long fmsTime;
    @SerializedName("engine_on") private final int engineOn;
    @SerializedName("akku_status") private final int akkuStatus;
    @SerializedName("unread_messages") private final int unreadMessages;
    @SerializedName("latitude") private final double latitude;
    @SerializedName("longitude") private final double longitude;
    @SerializedName("speed") private final double speed;
    @SerializedName("direction") private final double direction;
    @SerializedName("satellites") private final int satellites;
    @SerializedName("height") private final int height;
    /**
     * The JSON key "raw_bits" lands in a field named bits, so code looking for rawBits must use
     * getBits.
     */
    @SerializedName("raw_bits") private final int bits;
    @SerializedName("mileage") private final long mileage;
    @SerializedName("timestamp") private final Date timestamp;
    @SerializedName("usrbt") private final int usrbt;
    @SerializedName("digi") private final int digi;
    @SerializedName("digit") private final String digit;
    @SerializedName("status") private final int status;
    @SerializedName("taxi") private final int taxi;
}
