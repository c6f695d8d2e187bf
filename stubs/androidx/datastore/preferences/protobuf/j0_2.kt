// Stand-in for the app build's shortened error helper: u() hands the exception to the callback.
package androidx.datastore.preferences.protobuf

import plugins.ResultCallback

object j0_2 {
    @JvmStatic
    fun u(callback: ResultCallback, e: Exception) {
        callback.error(e)
    }
}
