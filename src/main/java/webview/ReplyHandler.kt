/*
 * Updates a ReplyState for each reply according to kind; only kind 9 does anything.
 */
package webview

import support.MessageChannel

class ReplyHandler(val kind: Int, val state: ReplyState) : MessageChannel.Reply {
    override fun reply(message: Any?) {
        when (kind) {
            // counts the reply and keeps it
            9 -> {
                state.replies++
                state.last = message
            }
        }
    }
}
