/*
 * Single-method callback that receives one message, which may be null.
 */
package sinks

fun interface MessageSink {
    fun send(message: Any?)
}
