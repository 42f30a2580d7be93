/*
 * Turns the id of a job that JobScheduler started into the JobTask that performs it. Each task
 * gets the service and the parameters it was started with, and the choice is a plain switch on the
 * id.
 */
package com.zenrotro.belnevia.services.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Maps a scheduled job id to the task that runs it: "1" registers the device, "2" unregisters it,
 * "3" syncs the subscription and "4" cleans up old Drive files.
 */
public class JobFactory {

    /**
     * Returns null for an unknown job id.
     */
    public static JobTask create(JobService service, JobParameters params) {
        // MainActivity looks for a pending job with id 4, the cleanup task here, and schedules "3"
        // for the subscription sync.
        switch (params.getJobId()) {
            case 1:
                return new RegisterDeviceJob(service, params);
            case 2:
                return new UnregisterDeviceJob(service, params);
            case 3:
                return new SubscriptionSyncJob(service, params);
            case 4:
                return new TrashCleanupJob(service, params);
            default:
                return null;
        }
    }
}
