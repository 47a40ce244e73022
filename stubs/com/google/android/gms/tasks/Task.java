/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), written for this project:
 * the geofencing stand-in hands back a Task that is already settled, and each listener added to it
 * runs at once. Only the members that the app calls.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }

    public interface OnFailureListener { void onFailure(Exception e); }

    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forException(Exception e) { return new Task<>(null, e); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Listeners run on the caller's thread; Play services posts them to the main thread.
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
