/*
 * One class serves two roles, chosen by which interface is called: onComplete copies a finished
 * Task into a CallbackWrapper, and get prunes stored documents.
 */
package retry

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import java.util.function.Supplier
import persistence.GarbageCollector
import persistence.GarbageParams
import results.CallbackWrapper

class ActionCallback(val kind: Int, val first: Any, val second: Any) : OnCompleteListener<Any?>, Supplier<Any?> {

    /** kind 16: forwards the task's outcome to the wrapper in [second]. */
    override fun onComplete(task: Task<Any?>) {
        val source = second as CallbackWrapper
        when {
            // Cancellation is checked first because a cancelled task is not successful; the try
            // setters leave a source that is already completed as it is.
            task.isCanceled -> source.trySetException(CancellationException("Task was cancelled"))
            task.isSuccessful -> source.trySetResult(task.result)
            else -> source.trySetException(task.exception!!)
        }
    }

    /** kind 19: once more documents are stored than allowed, deletes those that no mutation names. */
    override fun get(): Any? {
        val db = (first as GarbageCollector).persistence
        val count = db.query("SELECT COUNT(*) FROM remote_documents").cursor().use { it.moveToFirst(); it.getInt(0) }
        // At or under the limit nothing is deleted and 0 is returned. For example, with 3
        // documents, a limit of 2 and a mutation of any user naming b, a and c are deleted and 2
        // is returned.
        if (count <= (second as GarbageParams).maxDocuments) return 0
        return db.execute("DELETE FROM remote_documents WHERE path NOT IN (SELECT path FROM mutation_queues)")
    }
}
