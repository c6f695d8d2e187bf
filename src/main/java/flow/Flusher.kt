/*
 * Single-method callback with no arguments and no result, called to flush.
 */
package flow

fun interface Flusher {
    fun flush()
}
