/*
 * Counts replies and keeps the most recent one, which is null at first.
 */
package webview

class ReplyState(var replies: Int) {
    var last: Any? = null
}
