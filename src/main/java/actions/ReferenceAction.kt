package actions

import channels.TaskHolder
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import retry.RetryTask

/** One small action on [target], chosen by [kind]. */
class ReferenceAction(val target: Any, val kind: Int) : Runnable, SuccessContinuation<Any?, Any?>, OnFailureListener {

    /**
     * Only kind 4 acts here; any other kind makes run do nothing.
     */
    override fun run() {
        when (kind) {
            4 -> (target as RetryTask).run()
        }
    }

    /**
     * Returns an already completed task, so the chain goes on at once with the same result.
     */
    override fun then(result: Any?): Task<Any?> {
        // kind 7: keeps the fetched value and continues with it
        (target as TaskHolder.Source).fetched = result
        return Tasks.forResult(result)
    }

    override fun onFailure(e: Exception) {
        // kind 8
        (target as TaskHolder).failure = e
    }
}
