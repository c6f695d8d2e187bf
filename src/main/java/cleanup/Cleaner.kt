/*
 * Single-method callback that cleans, with a flag saying whether to force it.
 */
package cleanup

fun interface Cleaner {
    fun clean(force: Boolean)
}
