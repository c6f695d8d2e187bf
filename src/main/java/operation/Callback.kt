/*
 * Kind 16 refreshes the engine buffer's counters when there are any; every other kind does
 * nothing.
 */
package operation

import flow.WrapperHolder

class Callback(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            16 -> (target as WrapperHolder.Engine).buffer.counters?.refresh()
        }
    }
}
