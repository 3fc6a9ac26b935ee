/*
 * Holds one job record that Gson reads, with each field bound to the lowercase JSON key in its
 * SerializedName. Lombok's @Data adds getters, setters, equals, hashCode and toString.
 */
package me.evvazo.gpsexplorer.update.data.responses.job;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class GetJobResponse {
    @SerializedName("jobid")
    private String jobId;
    @SerializedName("uniqueid")
    private String uniqueId;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("templateid")
    private String templateId;
    /**
     * template is an int while templateid is text, and Gson reads each key separately.
     */
    @SerializedName("template")
    private int template;
    @SerializedName("deviceid")
    private int deviceId;
    @SerializedName("mode")
    private String mode;
    @SerializedName("type")
    private String type;
    /**
     * status is an int, so a non-numeric JSON value here makes Gson fail the whole parse.
     */
    @SerializedName("status")
    private int status;
    @SerializedName("statuslbl")
    private String statusLabel;
    @SerializedName("statusmsg")
    private String statusMessage;
    @SerializedName("gpx")
    private String gpx;
    /**
     * Date and time values stay as raw strings, and Gson does no date conversion on them.
     */
    @SerializedName("start")
    private String start;
    @SerializedName("scheduledstart")
    private String scheduledStart;
    @SerializedName("create")
    private String createDate;
    @SerializedName("change")
    private String changeDate;
    @SerializedName("complete")
    private String completeDate;
    /**
     * If this key is missing from the JSON, the int field keeps its default of 0.
     */
    @SerializedName("geofencing")
    private int geoFencing;
    @SerializedName("geosms")
    private String geoSms;
    @SerializedName("geoemail")
    private String geoeMail;
    @SerializedName("geomessage")
    private String geoMessage;
    @SerializedName("due")
    private String dueDate;
    @SerializedName("reminder")
    private int reminder;
    @SerializedName("email")
    private String email;
    @SerializedName("sms")
    private String sms;
    /**
     * jobuid, uniqueid and jobid are distinct keys, each mapped to its own field.
     */
    @SerializedName("jobuid")
    private String jobUniqueId;
}
