/*
 * Keeps a global map from name to handle. Construction registers a handle, lookup of an unknown
 * name throws, and delete unregisters.
 */
package apps

/** A named app, registered by name until it is deleted. */
class AppHandle(val name: String) {
    init {
        synchronized(instances) { instances[name] = this }
    }

    fun delete() {
        // remove(name, this) fails and the check throws when the name now maps to another handle,
        // e.g. after a newer handle with the same name replaced this one.
        synchronized(instances) { check(instances.remove(name, this)) { "App $name was already deleted" } }
    }

    companion object {
        private val instances = HashMap<String, AppHandle>()

        fun getInstance(name: String): AppHandle =
            synchronized(instances) { instances[name] } ?: throw IllegalStateException("No app named $name")
    }
}
