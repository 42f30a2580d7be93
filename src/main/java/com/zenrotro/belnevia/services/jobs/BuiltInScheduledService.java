/*
 * JobService that runs JobTask instances on one background thread. scheduleOneOff and
 * schedulePeriodic register jobs aimed back at this service. onStartJob asks JobFactory for a
 * task, submits it, and keeps its Future under the job id so onStopJob can cancel it. The task
 * itself reports completion through jobFinished in JobTask.call, which is why onStartJob returns
 * true.
 */
package com.zenrotro.belnevia.services.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BuiltInScheduledService extends JobService {
    /**
     * A single thread, so tasks run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * Keyed by job id; a second start with the same id replaces the earlier Future.
     */
    private Map<Integer, Future<?>> futures;

    /**
     * jobId must parse as an int, or Integer.parseInt throws before anything is scheduled. Id "2"
     * cancels every pending job of the app first, and "1" cancels only its own earlier job. Other
     * ids rely on schedule replacing a job that has the same id.
     */
    public static void scheduleOneOff(Context context, PersistableBundle data,
                                      String jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context
                .JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        if ("2".equals(jobId)) {
            jobScheduler.cancelAll();
        } else if ("1".equals(jobId)) {
            jobScheduler.cancel(Integer.parseInt(jobId));
        }
        JobInfo.Builder builder = new JobInfo.Builder(Integer.parseInt(jobId),
                new ComponentName(context, BuiltInScheduledService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30 * DateUtils.SECOND_IN_MILLIS,
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        if (data != null) {
            builder.setExtras(data);
        }
        try {
            // Scheduling failures are dropped, so the caller cannot tell whether the job was
            // registered.
            jobScheduler.schedule(builder.build());
        } catch (Exception ignored) {
        }
    }

    public static void schedulePeriodic(Context context, PersistableBundle data,
                                        String jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context
                .JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        // Runs every 12 hours, survives reboots, and waits for an unmetered network.
        JobInfo.Builder builder = new JobInfo.Builder(Integer.parseInt(jobId),
                new ComponentName(context, BuiltInScheduledService.class))
                .setPersisted(true)
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setBackoffCriteria(30 * DateUtils.SECOND_IN_MILLIS,
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and above only needs the battery not to be low; older versions wait for
            // charging instead.
            builder.setRequiresBatteryNotLow(true);
        } else {
            builder.setRequiresCharging(true);
        }
        if (data != null) {
            builder.setExtras(data);
        }
        try {
            jobScheduler.schedule(builder.build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        futures = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops any queued ones.
        executor.shutdownNow();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        JobTask task = JobFactory.create(this, params);
        if (task == null) {
            // Without a task there is nothing to run. Returning false tells the scheduler this job
            // is finished.
            return false;
        } else {
            // submit returns at once; returning true keeps the job open until the task calls
            // jobFinished.
            futures.put(params.getJobId(), executor.submit(task));
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Cancels only the task submitted for params. Returning true asks the scheduler to
        // reschedule.
        Future<?> f = futures.remove(params.getJobId());
        if (f != null) {
            f.cancel(true);
        }
        return true;
    }
}
