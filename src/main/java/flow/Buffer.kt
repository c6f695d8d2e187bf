package flow

import android.os.Handler
import status.StateFlags

class Buffer(val counters: Counters?, val handler: Handler) {
    /**
     * Kind 12 refreshes and clears this, but not while closed or finished.
     */
    var pending: Any? = null

    fun post(action: Runnable) {
        handler.post(action)
    }

    /** The caller's counters that a refresh updates. */
    interface Counters {
        val flags: StateFlags

        fun refresh()
    }
}
