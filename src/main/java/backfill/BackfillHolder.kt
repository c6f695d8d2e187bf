package backfill

import app.task.ScheduledTaskHolder
import app.task.TaskQueue
import persistence.IndexBackfiller

/** The repeating backfill: its backfiller, its queue and the next scheduled run. */
class BackfillHolder(val backfiller: IndexBackfiller, val queue: TaskQueue) {
    /**
     * Kind 27 sets this to the next run, at most one interval away.
     */
    var scheduledTask: ScheduledTaskHolder? = null
}
