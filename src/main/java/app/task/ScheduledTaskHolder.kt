package app.task

import java.util.concurrent.ScheduledFuture

/** A task that [TaskQueue] runs once after a delay; a null future means it ran or was cancelled. */
class ScheduledTaskHolder(val queue: TaskQueue, val kind: JobKind, val task: Runnable) {
    /**
     * Volatile: set by the caller of enqueueAfterDelay, then read and cleared on other threads.
     */
    @Volatile var scheduledFuture: ScheduledFuture<*>? = null

    fun markDone() {
        scheduledFuture = null
    }
}
