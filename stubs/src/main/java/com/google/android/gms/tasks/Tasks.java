/* Stand-in for Google Play services' Tasks: completed tasks (see Task). */
package com.google.android.gms.tasks;

public final class Tasks {
  public static <T> Task<T> forResult(T result) {
    Task<T> task = new Task<>();
    task.result = result;
    return task;
  }

  public static <T> Task<T> forException(Exception exception) {
    Task<T> task = new Task<>();
    task.exception = exception;
    return task;
  }
}
