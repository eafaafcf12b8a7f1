/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): a task that is already complete,
 * with a result or a failure, so listeners are called as they are added.
 */
package com.google.android.gms.tasks;

public class Task<T> {
  T result;
  Exception exception;

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }

  /** The result; a failure of type X is thrown as it is, any other wrapped. */
  public <X extends Throwable> T getResult(Class<X> type) throws X {
    if (exception != null) {
      if (type.isInstance(exception)) throw type.cast(exception);
      throw new IllegalStateException(exception);
    }
    return result;
  }
}
