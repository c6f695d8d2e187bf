/*
 * Carries an optional writer and session name, plus a static logger that the tests install and
 * then clear.
 */
package session

import sinks.SinkWriter

class SessionHolder(val writer: SinkWriter?, val sessionName: String?) {
    /** The caller's session logger. */
    interface Logger {
        fun reset()

        fun attach(writer: SinkWriter, sessionName: String)
    }

    companion object {
        @JvmField var logger: Logger? = null
    }
}
