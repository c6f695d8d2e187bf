/*
 * Runs work on one daemon thread. The executor takes tasks to run now. enqueueAfterDelay wraps a
 * task in a ScheduledTaskHolder whose future runs a kind-1 DispatchRunnable later.
 */
package app.task

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs queued work on one thread of its own, now or after a delay. */
class TaskQueue {
    private var thread: Thread? = null
    /**
     * The factory records each thread it creates, and verifyIsCurrentThread compares against that
     * thread.
     */
    private val service = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true; thread = this } }

    @JvmField val executor: Executor = service

    fun verifyIsCurrentThread() {
        check(Thread.currentThread() === thread) { "Not on the task queue's thread" }
    }

    fun enqueueAfterDelay(kind: JobKind, delayMs: Long, task: Runnable): ScheduledTaskHolder {
        val holder = ScheduledTaskHolder(this, kind, task)
        // The holder is built before scheduling so the dispatch can receive it.
        holder.scheduledFuture = service.schedule(DispatchRunnable(holder, 1), delayMs, TimeUnit.MILLISECONDS)
        return holder
    }
}
