/*
 * Contract for a job cache that observers subscribe to, giving each device's current job, with
 * refresh through `Updateable`.
 */
package me.evvazo.gpsexplorer.update.manager.job;

import me.evvazo.gpsexplorer.update.callbacks.JobsUpdatedCallback;
import me.evvazo.gpsexplorer.update.data.responses.job.Job;
import me.evvazo.gpsexplorer.update.utils.Updateable;

public interface IJobManager extends Updateable {

    void registerObserver(JobsUpdatedCallback callback);

    void unregisterObserver(JobsUpdatedCallback callback);

    Job getJob(int deviceId);
}
