package printing

import android.print.PrintJob

/**
 * Kind 10 reports through [adapter] on the main looper, then clears [job].
 */
class PrintJobHolder(val adapter: Adapter) {
    var printJob: PrintJob? = null
    var job: Any? = null

    /** The caller's report of the job's end. */
    fun interface Adapter {
        fun onFinished(holder: PrintJobHolder, completed: Boolean, error: String?)
    }
}
