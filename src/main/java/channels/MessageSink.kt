package channels

/** The caller's event stream. */
interface MessageSink {
    fun sendEvent(event: Any?)

    /**
     * Signals that no more events follow.
     */
    fun endOfStream()
}
