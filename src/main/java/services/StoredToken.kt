/*
 * Rebuilds a stored token from JSON, or from a bare limited-use token string whose two times are
 * both 0.
 */
package services

import org.json.JSONException
import org.json.JSONObject

class StoredToken(val token: String, val receivedAt: Long, val expiresIn: Long) {
    companion object {
        /** Reads the JSON that DispatchTask kind 6 stores; null when unreadable. */
        fun restoreDefault(json: String): StoredToken? = try {
            val obj = JSONObject(json)
            StoredToken(obj.getString("token"), obj.getLong("receivedAt"), obj.getLong("expiresIn"))
        } catch (e: JSONException) {
            // getString and getLong also throw JSONException for a missing key or a wrong type, so
            // those cases give null too.
            null
        }

        fun restoreLimitedUse(token: String) = StoredToken(token, 0, 0)
    }
}
