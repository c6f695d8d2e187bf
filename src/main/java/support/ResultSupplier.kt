/*
 * Computes a result on demand, with no arguments; the result may be null.
 */
package support

fun interface ResultSupplier {
    fun compute(): Any?
}
