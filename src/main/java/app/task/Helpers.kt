package app.task

object Helpers {
    /**
     * Names must match exactly, including case, or parsing throws.
     */
    enum class TokenType { DEFAULT_APP_CHECK_TOKEN, UNKNOWN_APP_CHECK_TOKEN }

    /** Throws IllegalArgumentException for a name that is no token type. */
    fun parseTokenType(name: String): TokenType = TokenType.valueOf(name)
}
