/*
 * Keeps per-instance listener entries that reset empties, and a shared map of open instances that
 * release drops.
 */
package firestore

import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ConcurrentHashMap

class FirestoreManager {
    val listeners = HashMap<String, Any>()

    fun reset() {
        listeners.clear()
    }

    companion object {
        /** Open database instances by name; removing while iterating is safe. */
        @JvmField val instances = ConcurrentHashMap<FirebaseFirestore, String>()

        @JvmStatic
        fun release(firestore: FirebaseFirestore) {
            // Releasing an instance that is not in the map does nothing.
            instances.remove(firestore)
        }
    }
}
