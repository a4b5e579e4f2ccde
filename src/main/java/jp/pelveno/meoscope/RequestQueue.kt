/*
 * Tracks background tasks by id. submit registers a fresh AtomicBoolean under the id, runs the
 * task on the executor with that flag, and removes the flag when the task ends. cancel and close
 * only set flags, so a task stops only at its own checks.
 */
package jp.pelveno.meoscope

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs each task on the executor, where it waits its turn for a thread, with a cancellation flag
 * kept under its id until the task ends. A task ends through its own check of the flag.
 */
class RequestQueue(private val executor: Executor) {
  private val flags = ConcurrentHashMap<String, AtomicBoolean>()
  private var closed = false

  fun submit(id: String, onError: (Exception) -> Unit, task: (AtomicBoolean) -> Unit) {
    val cancelled = AtomicBoolean(false)
    try {
      synchronized(this) {
        check(!closed) { "処理を中止しました" }
        // A second task under the same id replaces the first one's flag, so cancel(id) reaches
        // only the newest. remove(id, cancelled) deletes only this task's own entry.
        flags[id] = cancelled
      }
      executor.execute {
        try {
          task(cancelled)
        } catch (error: Exception) {
          onError(error)
        } finally {
          flags.remove(id, cancelled)
        }
      }
    } catch (error: Exception) {
      flags.remove(id, cancelled)
      // This runs when the queue is closed (the check throws) or when the executor refuses the
      // task, and then onError runs on the caller's thread.
      onError(error)
    }
  }

  fun cancel(id: String) {
    flags[id]?.set(true)
  }

  @Synchronized
  fun close() {
    closed = true
    flags.values.forEach { it.set(true) }
  }
}
