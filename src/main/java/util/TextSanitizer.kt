package util

/**
 * Null stays null; for example, 3 and " abcd " give abc.
 */
object TextSanitizer {
    /** Trims [text] and cuts it to [maxLength] characters. */
    fun sanitize(maxLength: Int, text: String?): String? = text?.trim()?.take(maxLength)
}
