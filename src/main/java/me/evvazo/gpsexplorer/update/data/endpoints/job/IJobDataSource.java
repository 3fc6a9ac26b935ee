/*
 * Declares the job operations, fetching one job by its id and listing jobs, each delivered as an
 * AsyncWorker.Call that yields the parsed response.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.job;

import me.evvazo.gpsexplorer.update.data.responses.job.GetJobResponse;
import me.evvazo.gpsexplorer.update.data.responses.job.ListJobsResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IJobDataSource {

    AsyncWorker.Call<GetJobResponse> getJob(String jobId);

    AsyncWorker.Call<ListJobsResponse> listJobs();

}
