/*
 * Holds at most one runnable waiting to run, or null when none is waiting.
 */
package menu

class PendingRunnableHolder {
    var pending: Runnable? = null
}
