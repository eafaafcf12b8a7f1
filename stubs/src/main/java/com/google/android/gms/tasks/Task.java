/*
 * Stand-in for Google Play services' Task (not served here): the outcome of a call into a Play services or
 * Firebase stand-in, handed to its success and failure listeners on the main thread as the real one does (to a
 * completion listener at once).
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  public Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    if (exception == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    return this;
  }

  public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
    return addOnSuccessListener(listener);
  }

  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    if (exception != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
    return this;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listener.onComplete(this);
    return this;
  }

  /** The result; a failure of type X is thrown as it is, any other wrapped. */
  public <X extends Throwable> TResult getResult(Class<X> type) throws X {
    if (exception != null) {
      if (type.isInstance(exception)) throw type.cast(exception);
      throw new IllegalStateException(exception);
    }
    return result;
  }
}
