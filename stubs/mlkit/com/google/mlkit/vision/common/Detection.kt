// Part of the ML Kit stand-ins: a detector runs each detection on its own thread and answers
// through a Task whose listeners run on the main thread, as ML Kit's do; a detection that throws
// fails the Task. Closing the detector stops its thread.
package com.google.mlkit.vision.common

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executors

internal open class Detector<T>(private val detect: (InputImage) -> T) : AutoCloseable {
  private val executor = Executors.newSingleThreadExecutor()

  fun process(image: InputImage): Task<T> {
    val source = TaskCompletionSource<T>()
    executor.execute {
      try {
        source.setResult(detect(image))
      } catch (error: Exception) {
        source.setException(error)
      }
    }
    return source.task
  }

  override fun close() = executor.shutdown()
}
