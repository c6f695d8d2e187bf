package app.task

import com.google.android.gms.tasks.Task
import results.CallbackWrapper

/** The caller's cancellable work, started with the source that it may complete. */
fun interface TaskFactory {
    /**
     * Kind 26 forwards the returned task's outcome to [source].
     */
    fun apply(source: CallbackWrapper): Task<*>
}
