/*
 * Stores per-session values under keys that begin with the session id, e.g. "s.userId".
 */
package metadata

import android.content.SharedPreferences
import org.json.JSONObject

/** Writes a session's user id and keys to [prefs]. */
class PreferenceStore(val prefs: SharedPreferences) {
    fun writeValue(sessionId: String, value: String?) {
        // commit writes synchronously, and a null value removes the key.
        prefs.edit().putString("$sessionId.userId", value).commit()
    }

    fun writeValues(sessionId: String, values: Map<String, String>, internal: Boolean) {
        val name = if (internal) "internalKeys" else "keys"
        // The whole map is stored as one JSON string, e.g. {"a":"1"} under "s.internalKeys".
        prefs.edit().putString("$sessionId.$name", JSONObject(values).toString()).commit()
    }
}
