/*
 * Receives either a result, which may be null, or an exception.
 */
package plugins

interface ResultCallback {
    fun success(result: Any?)

    fun error(exception: Exception)
}
