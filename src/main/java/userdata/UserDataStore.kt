package userdata

import java.util.concurrent.atomic.AtomicMarkableReference
import metadata.PreferenceStore
import workers.Workers

/** A session's user data; a marked [userId] is waiting to be written to [store]. */
class UserDataStore(val store: PreferenceStore, val sessionId: String, val workers: Workers) {
    /**
     * Kind 15 writes only a marked id, then clears the mark.
     */
    val userId = AtomicMarkableReference<String?>(null, false)
}
