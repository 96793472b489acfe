// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (play-services-tasks).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plumbing: the producer side of a {@link Task}; the stand-ins complete their tasks through it.
 */
public class TaskCompletionSource<T> {

    private final SourceTask<T> task = new SourceTask<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    private static final class SourceTask<T> extends Task<T> {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
        private boolean complete;
        private T result;
        private Exception exception;

        /**
         * Only success can be set in this stub: there is no setException, so the exception stays
         * null and a completed task always reports success.
         */
        synchronized void complete(T result, Exception exception) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            for (OnCompleteListener<T> listener : listeners) {
                post(listener);
            }
            listeners.clear();
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public synchronized T getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // A failed task wraps its exception in a plain RuntimeException here, whereas the
                // library throws RuntimeExecutionException.
                throw new RuntimeException(exception);
            }
            return result;
        }

        @Override
        public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            if (complete) {
                post(listener);
            } else {
                listeners.add(listener);
            }
            return this;
        }

        private void post(final OnCompleteListener<T> listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(SourceTask.this);
                }
            });
        }
    }
}
