package metadata

import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import userdata.UserDataStore

/** Keys waiting to be written for [owner]; [scope] true means internal keys. */
class PendingHolder(val owner: UserDataStore, val scope: Boolean, keys: StringUtils) {
    val pendingRef = AtomicReference<Any?>()
    /**
     * Starts marked, so the first kind 16 run writes [keys]; the write clears the mark.
     */
    val markable = AtomicMarkableReference<Any?>(keys, true)
}
