package com.zenrotro.belnevia.services.tasks;

/**
 * Holds a result value and a success flag filled in by TaskAwaiter.await. A new instance starts
 * with a null result and success set to false.
 */
public class TaskResult<T> {
    private T result;
    private boolean status;

    public void setError(final Throwable throwable) {
    }

    public void setSuccess(boolean state) {
        status = state;
    }

    public T getResult() {
        return result;
    }

    public void setResult(final T result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return status;
    }
}
