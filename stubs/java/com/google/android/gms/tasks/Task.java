/*
 * Stand-in for com.google.android.gms.tasks.Task (Google Play services, play-services-tasks).
 * Only what the app calls: a task that is already complete.
 */
package com.google.android.gms.tasks;

/**
 * A finished task holding either its result or the exception it failed with.
 *
 * @param <TResult> the result type.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Returns the result, or throws the failure when it is of the given type; any other failure
     * is thrown wrapped in an IllegalStateException.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
