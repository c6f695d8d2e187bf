package futures

import concurrent.FutureBase
import executors.PendingResult

class TaskResolver(val future: PendingResult) {
    /** Fails the future unless it already holds a value. */
    fun fail(exception: Throwable) {
        // If a value is already set, nothing changes and complete is skipped.
        if (FutureBase.ATOMIC_HELPER.casValue(future, null, FutureBase.Failure(exception))) FutureBase.complete(future)
    }
}
