/*
 * Caches one job per device from the job list endpoint and notifies registered observers after
 * each successful refresh. Refreshes run only while at least one observer is registered, and the
 * first registration triggers the initial load. When a device has several jobs, the first one with
 * a positive numeric status is chosen; otherwise the first parseable job seen for that device is
 * kept. Map access is synchronized on the instance, but the observer set is not.
 */
package me.evvazo.gpsexplorer.update.manager.job;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.callbacks.JobsUpdatedCallback;
import me.evvazo.gpsexplorer.update.data.responses.job.Job;
import me.evvazo.gpsexplorer.update.data.responses.job.ListJobsResponse;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class JobManager implements IJobManager {
    private final Map<Integer, Job> jobMap = new HashMap<>();
    private Set<JobsUpdatedCallback> callbacks = new HashSet<>();

    @Override
    public void updateNow() {
        updateJobs();
    }

    @Override
    public void registerObserver(JobsUpdatedCallback callback) {
        // Checked before adding, so only the first observer (going from none to one) starts a
        // load. Later observers rely on the data already cached.
        boolean shouldLoadFirstData = callbacks.isEmpty();

        callbacks.add(callback);
        // Notified immediately so the new observer can read whatever is cached, even before any
        // load has finished.
        callback.onNewJobInformationAvailable();

        if (!shouldLoadFirstData) return;
        updateNow();
    }

    @Override
    public void unregisterObserver(JobsUpdatedCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public synchronized Job getJob(int deviceId) {
        return jobMap.get(deviceId);
    }

    private void updateJobs() {
        // With no observers, periodic updates make no request.
        if (callbacks.isEmpty()) return;

        Repository.JOB_DATA_SOURCE.listJobs()
                .success(this::handleJobResult)
                .run();
    }

    private void handleJobResult(ListJobsResponse response) {
        // A failed or unsuccessful response keeps the previous job map and does not notify
        // observers.
        if (response == null || !response.isSuccess()) return;

        synchronized (this) {
            // First pass: the first job per device whose status parses to a value above 0. A job
            // with a non-numeric device id or status is skipped in this pass.
            jobMap.clear();
            // Jobs with a positive status take precedence for their device
            for (Job job : response.getData()) {
                if (job.getDeviceId() == null || job.getDeviceId().isEmpty()) continue;

                int deviceId;
                int status;
                try {
                    deviceId = Integer.parseInt(job.getDeviceId());
                    status = Integer.parseInt(job.getStatus());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (jobMap.containsKey(deviceId) || status <= 0) continue;
                jobMap.put(deviceId, job);
            }
            // Second pass fills devices that still have no job with their first listed job,
            // whatever its status, including a non-numeric one. For example, device 5 with jobs of
            // status 0 then 2 keeps the status-2 job, while jobs of status 0 then -1 keep the
            // status-0 job.
            for (Job job : response.getData()) {
                if (job.getDeviceId() == null || job.getDeviceId().isEmpty()) continue;

                int deviceId;
                try {
                    deviceId = Integer.parseInt(job.getDeviceId());
                } catch (NumberFormatException e) {
                    continue;
                }

                if (jobMap.containsKey(deviceId)) continue;
                jobMap.put(deviceId, job);
            }
        }

        Logger.d("Updated Jobs there are now", jobMap.size(), "jobs");

        // Observers are notified after the lock is released. They read through the synchronized
        // `getJob`.
        for (JobsUpdatedCallback gpsCallback : callbacks) {
            gpsCallback.onNewJobInformationAvailable();
        }
    }
}
