// Stand-in for com.google.android.gms.tasks.Tasks (see Task): makes tasks that are already complete,
// with a result or with a failure. Listeners added to them run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(true, result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new CompletedTask<>(false, null, exception);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final boolean successful;
        private final TResult result;
        private final Exception exception;

        CompletedTask(boolean successful, TResult result, Exception exception) {
            this.successful = successful;
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        /**
         * A failed task throws IllegalStateException wrapping its failure here, while the public
         * Task throws RuntimeExecutionException.
         */
        @Override
        public TResult getResult() {
            if (!successful) {
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
