/*
 * Counts recorded and dropped exceptions atomically, with an optional toast to show.
 */
package notices

import android.widget.Toast
import java.util.concurrent.atomic.AtomicInteger

class ExceptionCounters(val toast: Toast?) {
    val recordedExceptions = AtomicInteger()
    val droppedExceptions = AtomicInteger()
}
