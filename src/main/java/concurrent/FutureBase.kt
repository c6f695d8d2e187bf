package concurrent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

/** A future whose [value] is set once, by compare-and-set, then completed. */
abstract class FutureBase {
    @Volatile var value: Any? = null
    /**
     * Opened once by complete; get blocks until then, with no timeout.
     */
    private val done = CountDownLatch(1)

    /** Waits for completion; a [Failure] is thrown as ExecutionException. */
    fun get(): Any? {
        done.await()
        val result = value
        if (result is Failure) throw ExecutionException(result.exception)
        // NULL_VALUE marks a stored null, because a null [value] means nothing is set yet.
        return if (result === NULL_VALUE) null else result
    }

    class Failure(val exception: Throwable)

    class AtomicHelper {
        /**
         * Synchronized on [future], so two racing calls cannot both win.
         */
        fun casValue(future: FutureBase, expect: Any?, update: Any?): Boolean = synchronized(future) {
            (future.value === expect).also { if (it) future.value = update }
        }
    }

    companion object {
        @JvmField val NULL_VALUE = Any()
        @JvmField val ATOMIC_HELPER = AtomicHelper()

        @JvmStatic
        fun complete(future: FutureBase) {
            future.done.countDown()
        }
    }
}
