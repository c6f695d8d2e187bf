package services

import inject.ValueHolder

/** [prefs] gives the SharedPreferences that hold the token. */
class TokenStorage(val prefs: ValueHolder) {
    object LOG {
        /**
         * const, so the tag is inlined at compile time.
         */
        const val tag = "TokenStorage"
    }
}
