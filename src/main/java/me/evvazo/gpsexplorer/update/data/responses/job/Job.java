/*
 * Holds one job record as Gson reads it from JSON, with every field, dates included, kept as the
 * raw string the server sent. Lombok's @Data adds the accessors, equals, hashCode and toString.
 * Only the due date is interpreted: getStateColor parses it with the shared FORMAT and compares it
 * with the current clock to pick a color resource.
 */
package me.evvazo.gpsexplorer.update.data.responses.job;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.Data;
import me.evvazo.gpsexplorer.R;

@Data
public class Job {
    /**
     * No time zone is set, so parsing uses the JVM default zone; the German locale has no effect
     * on this all-numeric pattern.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

    @SerializedName("jobid")
    private String jobId;
    @SerializedName("id")
    private String id;
    @SerializedName("istemplate")
    private String isTemplate;
    @SerializedName("templateid")
    private String templateId;
    @SerializedName("deviceid")
    private String deviceId;
    @SerializedName("uniqueid")
    private String uniqueId;
    @SerializedName("name")
    private String name;
    @SerializedName("service")
    private String service;
    @SerializedName("mode")
    private String mode;
    @SerializedName("status")
    private String status;
    @SerializedName("statuslbl")
    private String statusLabel;
    @SerializedName("create")
    private String createDate;
    @SerializedName("start")
    private String startDate;
    @SerializedName("change")
    private String changeDate;
    @SerializedName("due")
    private String dueDate;
    @SerializedName("gpx")
    private String gpxCommand;

    public Job(String jobId, String id, String isTemplate, String templateId, String deviceId, String uniqueId, String name, String service, String mode, String status, String statusLabel, String createDate, String startDate, String changeDate, String dueDate, String gpxCommand) {
        this.jobId = jobId;
        this.id = id;
        this.isTemplate = isTemplate;
        this.templateId = templateId;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.name = name;
        this.service = service;
        this.mode = mode;
        this.status = status;
        this.statusLabel = statusLabel;
        this.createDate = createDate;
        this.startDate = startDate;
        this.changeDate = changeDate;
        this.dueDate = dueDate;
        this.gpxCommand = gpxCommand;
    }

    /**
     * No-argument constructor that Gson can use to create an instance before it fills the fields
     * from JSON.
     */
    public Job() {
    }

    /**
     * Returns a color resource id for the due state: accent when due within the next 30 minutes,
     * red when overdue, green otherwise, and 0 when there is no parseable due date.
     */
    public int getStateColor() {
        if (dueDate == null || dueDate.isEmpty()) {
            return 0;
        }

        final Date due;
        try {
            // Text that does not match the pattern throws here, and the method then yields 0
            // rather than a color.
            due = FORMAT.parse(dueDate);
        } catch (ParseException e) {
            return 0;
        }

        if (due == null) {
            return 0;
        }

        final long now = System.currentTimeMillis();

        long diff = due.getTime() - now;
        // Thirty minutes is 1,800,000 ms. A due time 20 minutes ahead gives a diff of 1,200,000
        // and the accent color, while exactly 30 minutes or more falls through to green.
        if (diff < 30 * 60 * 1000 && diff > 0) {
            return R.color.colorAccent;
        } else if (diff < 0) {
            return R.color.colorRed;
        } else {
            return R.color.colorGreen;
        }
    }
}
