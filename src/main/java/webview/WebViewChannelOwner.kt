/*
 * Nests an API over a registrar that exposes the messenger and, through a getter, the codec.
 */
package webview

import channels.Messenger
import support.MessageChannel

class WebViewChannelOwner(val api: Api) {
    class Api(val registrar: Registrar)

    class Registrar(val messenger: Messenger, private val codec: MessageChannel.Codec) {
        fun getCodec() = codec
    }
}
