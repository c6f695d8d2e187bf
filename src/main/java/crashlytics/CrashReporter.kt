/*
 * Collects flags and internal keys in plain maps and appends one report map for each handled
 * exception. A later setFlag or setInternalKey with the same name overwrites the earlier value.
 */
package crashlytics

import userdata.UserDataStore

/** Keeps flags, internal keys and the reports of handled exceptions. */
class CrashReporter(val userMetadata: UserDataStore, val settingsProvider: Any?) {
    val flags = HashMap<String, Boolean>()
    val internalKeys = HashMap<String, String>()
    val reports = ArrayList<Map<String, String>>()

    fun setFlag(name: String, value: Boolean) {
        flags[name] = value
    }

    fun setInternalKey(key: String, value: String) {
        internalKeys[key] = value
    }

    fun handleUncaughtException(settings: Any, thread: Thread, exception: Throwable, onDemand: Boolean) {
        // Each report is a new map that copies the internal keys at this moment; the four fixed
        // entries win over internal keys of the same name.
        reports.add(internalKeys + mapOf(
            "thread" to thread.name,
            "exception" to exception.toString(),
            "onDemand" to onDemand.toString(),
            "settings" to settings.toString(),
        ))
    }
}
