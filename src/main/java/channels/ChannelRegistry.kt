package channels

import android.content.SharedPreferences
import java.util.ArrayDeque

/** A queue of channel entries that is saved to [preferences] under [key]. */
class ChannelRegistry(val preferences: SharedPreferences, val key: String, val separator: String) {
    /**
     * Saved as each entry plus [separator], e.g. a;b; for a and b.
     */
    val queue = ArrayDeque<String>()
}
