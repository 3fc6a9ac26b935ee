/*
 * Implements the job operations by wrapping a blocking Retrofit execute() in AsyncWorker.call.
 * RetrofitUtil.assertResponse then turns the raw Retrofit response into the typed body that the
 * call yields.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.job;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.job.GetJobResponse;
import me.evvazo.gpsexplorer.update.data.responses.job.ListJobsResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class JobRemoteDataSource implements IJobDataSource {

    @Override
    public AsyncWorker.Call<ListJobsResponse> listJobs() {
        // The fixed values fill the listJobs query parameters in declared order: module, action,
        // nozlib, format, exclude, templates, gpx, desc; keep this order in step with the
        // interface.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.JOB_RETROFIT_DATA_SOURCE.listJobs(
                "job", "list", 1, "json", "-15,-10,-8,-6,-5,-3,4,5", "none", 0, "create"
        ).execute()));
    }

    @Override
    public AsyncWorker.Call<GetJobResponse> getJob(String jobId) {
        // Only jobid varies; module, action, nozlib and format use the same constants as listJobs.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.JOB_RETROFIT_DATA_SOURCE.getJob(
                "job", "get", 1, "json", jobId
        ).execute()));
    }
}
