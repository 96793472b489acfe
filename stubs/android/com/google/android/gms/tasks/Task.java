// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks).
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous operation. Made by {@link TaskCompletionSource}.
 */
public abstract class Task<T> {

    public abstract boolean isSuccessful();

    /**
     * @return the failure, or null when the task succeeded or is not complete
     */
    public abstract Exception getException();

    /**
     * @throws IllegalStateException when the task is not complete
     * @throws RuntimeException wrapping the failure when the task failed
     */
    public abstract T getResult();

    /**
     * Calls the listener on the main thread once the task is complete.
     */
    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
