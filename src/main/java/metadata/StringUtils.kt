/*
 * Wraps a string map; toMap returns a fresh mutable HashMap copy on each call.
 */
package metadata

class StringUtils(val values: Map<String, String>) {
    fun toMap(): Map<String, String> = HashMap(values)
}
