// Stand-in for Play services' Task (com.google.android.gms.tasks): the outcome of a stand-in service's call,
// known when the task is made and handed to each listener later on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	private Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	/** For the stand-ins: a task that succeeded with result. */
	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<>(result, null);
	}

	/** For the stand-ins: a task that failed with exception. */
	public static <TResult> Task<TResult> forException(Exception exception) {
		return new Task<>(null, exception);
	}

	private void later(Runnable listenerCall) {
		new Handler(Looper.getMainLooper()).post(listenerCall);
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public TResult getResult() {
		if (exception != null) {
			throw new IllegalStateException("the task failed", exception);
		}
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		later(() -> listener.onComplete(this));
		return this;
	}

	/** The activity-scoped form: the listener is called as with the plain form. */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		if (!isSuccessful()) {
			later(() -> listener.onFailure(exception));
		}
		return this;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) {
			later(() -> listener.onSuccess(result));
		}
		return this;
	}
}
