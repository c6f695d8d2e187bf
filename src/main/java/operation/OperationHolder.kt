/*
 * Single-method callback that performs an action on one nullable argument.
 */
package operation

fun interface OperationHolder {
    fun perform(argument: Any?)
}
