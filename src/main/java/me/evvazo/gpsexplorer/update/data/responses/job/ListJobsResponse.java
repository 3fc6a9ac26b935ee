/*
 * Gson-mapped wrapper of a job-list reply: a success flag and the array of Job records, read
 * through getters, with equals, hashCode and toString generated by Lombok.
 */
package me.evvazo.gpsexplorer.update.data.responses.job;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class ListJobsResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private Job[] data;

    public ListJobsResponse(boolean success, Job[] data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns the stored array itself, which is null when the reply had no data key.
     */
    public Job[] getData() {
        return data;
    }
}
