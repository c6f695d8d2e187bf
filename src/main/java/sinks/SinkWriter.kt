/*
 * Single-method callback with no arguments, called to finish writing.
 */
package sinks

fun interface SinkWriter {
    fun finish()
}
