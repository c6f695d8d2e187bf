/*
 * Copies varargs into a read-only list, keeping their order and any nulls.
 */
package listutil

object CollectionUtils {
    fun listOf(vararg items: Any?): List<Any?> = items.toList()
}
