/*
 * Retrofit interface for the job endpoints: both methods send a GET to the base URL itself and
 * choose the operation through the module and action query parameters.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.job;

import me.evvazo.gpsexplorer.update.data.responses.job.GetJobResponse;
import me.evvazo.gpsexplorer.update.data.responses.job.ListJobsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface JobRetrofitDataSource {

    /**
     * Every argument becomes a query parameter; Retrofit leaves out a String parameter whose value
     * is null, while the int ones are always sent.
     */
    @GET(".")
    Call<ListJobsResponse> listJobs(
            @Query("module") String module,
            @Query("action") String action,
            @Query("nozlib") int nozlib,
            @Query("format") String format,
            @Query("exclude") String exclude,
            @Query("templates") String templates,
            @Query("gpx") int gpx,
            @Query("desc") String desc
    );

    /**
     * Same base GET as listJobs, with jobid naming the single job to fetch.
     */
    @GET(".")
    Call<GetJobResponse> getJob(
            @Query("module") String module,
            @Query("action") String action,
            @Query("nozlib") int nozlib,
            @Query("format") String format,
            @Query("jobid") String jobid
    );
}
