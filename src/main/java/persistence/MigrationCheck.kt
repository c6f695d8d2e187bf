/*
 * Kind 1 sets state[0] when a row's first column is BUILD_OVERLAYS, and the one-element array
 * carries that flag out of the callback. Every other kind does nothing.
 */
package persistence

import android.database.Cursor
import java.util.function.Consumer

class MigrationCheck(val state: Array<Boolean>, val kind: Int) : Consumer<Cursor> {
    override fun accept(row: Cursor) {
        when (kind) {
            1 -> if (row.getString(0) == "BUILD_OVERLAYS") state[0] = true
        }
    }
}
