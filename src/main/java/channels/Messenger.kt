package channels

/** The caller's channel transport: sends a message and hands on the reply. */
fun interface Messenger {
    /**
     * [reply] gets the raw response; MessageChannel decodes it before passing it on.
     */
    fun send(channel: String, message: Any?, reply: (Any?) -> Unit)
}
