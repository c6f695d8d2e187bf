/*
 * Supplies a value on demand; DeferredValue.EMPTY is one that yields null.
 */
package inject

fun interface ValueHolder {
    fun get(): Any?
}
