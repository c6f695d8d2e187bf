// Stand-in for the app build's shortened logger: logs a formatted message when its level reaches a.
package android.support.v4.media.session

import android.util.Log

object a_2 {
    @JvmField var a = 2

    @JvmStatic
    fun h(level: Int, tag: String, format: String, vararg args: Any?) {
        if (level >= a) Log.d(tag, String.format(format, *args))
    }
}
