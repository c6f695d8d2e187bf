/*
 * Holds a fetch source and executors; ReferenceAction stores the fetched value in Source.fetched
 * and any failure in failure.
 */
package channels

import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

class TaskHolder(val source: Source, val executor: Executor) {
    var failure: Exception? = null

    class Source(val taskSource: TaskSource, val executor: Executor) {
        var fetched: Any? = null
    }

    fun interface TaskSource {
        fun fetch(): Task<Any?>
    }
}
