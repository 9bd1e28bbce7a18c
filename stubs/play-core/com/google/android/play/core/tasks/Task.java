// Stand-in for the app store's in-app update library (not available here): a task whose result is known at once.
package com.google.android.play.core.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Called at once; the library calls back asynchronously.
        listener.onSuccess(result);
        return this;
    }
}
