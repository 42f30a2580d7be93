/*
 * Blocks the calling thread on a Play services Task for up to the given timeout, and turns the
 * outcome into a TaskResult instead of throwing. Tasks.await throws IllegalStateException on the
 * main thread, so callers must run on a background thread.
 */
package com.zenrotro.belnevia.services.tasks;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TaskAwaiter {

    @SuppressWarnings("unused")
    public static <TResult> TaskResult<TResult> await(Task<TResult> task, long timeout,
                                TimeUnit unit) {
        TaskResult<TResult> taskResult = new TaskResult<>();
        try {
            // On success the result is stored and success is set to true.
            taskResult.setResult(Tasks.await(task, timeout, unit));
            taskResult.setSuccess(true);
            taskResult.setError(null);
        } catch (ExecutionException e) {
            // The task failed; success is false and the result is null.
            taskResult.setError(e.getCause());
            taskResult.setSuccess(false);
            taskResult.setResult(null);
        } catch (InterruptedException | TimeoutException e) {
            taskResult.setError(null);
            taskResult.setSuccess(false);
            taskResult.setResult(null);
        }
        return taskResult;
    }
}
