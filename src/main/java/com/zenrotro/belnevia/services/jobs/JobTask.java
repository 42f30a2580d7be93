/*
 * Base for work run by BuiltInScheduledService. call runs runJob on the executor thread and hands
 * its return value to jobFinished as the reschedule flag: true asks the scheduler to retry with
 * backoff, false ends the job. Subclasses implement runJob and use getContext to reach the
 * service.
 */
package com.zenrotro.belnevia.services.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.util.concurrent.Callable;

public abstract class JobTask implements Callable<Void> {

    private JobService service;
    private JobParameters params;

    public JobTask(JobService service, JobParameters params) {
        this.service = service;
        this.params = params;
    }

    protected abstract boolean runJob();

    @Override
    public final Void call() {
        service.jobFinished(params, runJob());
        return null;
    }

    protected Context getContext() {
        return service;
    }
}
