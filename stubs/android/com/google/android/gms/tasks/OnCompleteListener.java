// Stand-in for com.google.android.gms.tasks.OnCompleteListener (play-services-tasks).
package com.google.android.gms.tasks;

/**
 * Called when a {@link Task} completes.
 */
public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
