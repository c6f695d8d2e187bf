/*
 * Builds a log tag by adding a prefix to the name, e.g. "x" gives "Transport.x".
 */
package logging

object LogTags {
    fun tagFor(name: String) = "Transport.$name"
}
