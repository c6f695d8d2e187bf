/*
 * Closing any instance closes every Closeable in the shared static list, in order, and leaves them
 * in the list.
 */
package plugins

import java.io.Closeable

class SessionRegistry : Closeable {
    /** Closes every open session. */
    override fun close() {
        instances.forEach { it.close() }
    }

    companion object {
        @JvmField val instances = ArrayList<Closeable>()
    }
}
