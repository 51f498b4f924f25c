// Part of the ML Kit stand-ins: a detection runs off the main thread and answers through a Task
// whose listeners run on the main thread, as ML Kit's do; a detection that throws fails the Task.
package com.google.mlkit.vision.common

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

internal fun <T> Executor.detect(work: () -> T): Task<T> {
  val source = TaskCompletionSource<T>()
  execute {
    try {
      source.setResult(work())
    } catch (error: Exception) {
      source.setException(error)
    }
  }
  return source.task
}
