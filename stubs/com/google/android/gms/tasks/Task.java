/*
 * Stand-in for Play services' Tasks API. A task's outcome is settled when the call that made it
 * returns; its listeners run later on the main thread, posted to the main Looper, as Play services
 * calls them.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;
    private final Exception exception;

    /** A successful task when exception is null, else a failed one. */
    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        // A failed task throws IllegalStateException here, while Play services throws
        // RuntimeExecutionException.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return post(() -> listener.onComplete(this));
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return post(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return post(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    private Task<T> post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
        return this;
    }
}
