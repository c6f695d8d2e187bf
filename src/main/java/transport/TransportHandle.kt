/*
 * Wraps a backend context; withPriority returns a changed copy and leaves the original as it was.
 */
package transport

import priority.SendPriority

class TransportHandle(val context: Context) {
    data class Context(val backendName: String, val priority: SendPriority = SendPriority.DEFAULT) {
        fun withPriority(p: SendPriority) = copy(priority = p)
    }
}
