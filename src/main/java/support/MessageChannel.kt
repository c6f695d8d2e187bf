package support

import channels.Messenger

/** Sends encoded messages on [name] and hands the decoded reply on. */
class MessageChannel(val messenger: Messenger, val name: String, val codec: Codec, val taskQueue: Any?) {
    fun send(message: Any?, reply: Reply?) {
        // A null [reply] still sends; the response is then dropped.
        messenger.send(name, codec.encode(message)) { reply?.reply(codec.decode(it)) }
    }

    /** The caller's message codec. */
    interface Codec {
        fun encode(message: Any?): Any?

        fun decode(message: Any?): Any?
    }

    fun interface Reply {
        fun reply(message: Any?)
    }
}
