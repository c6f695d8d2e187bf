/*
 * Hands each enqueued action straight to the wrapped executor, with no queue of its own.
 */
package dispatch

import java.util.concurrent.Executor

class ExecutorHolder(val executor: Executor) {
    fun enqueue(action: Runnable) {
        executor.execute(action)
    }
}
