// Stand-in for com.google.android.gms.tasks.Task (Play services' task API, absent here): the result of
// an asynchronous call. The stand-ins only create tasks that are already complete (see Tasks);
// completion listeners are called on the main looper, as Play services does.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException when the task failed. */
    public abstract TResult getResult();

    /** The failure, or null when the task succeeded. */
    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
