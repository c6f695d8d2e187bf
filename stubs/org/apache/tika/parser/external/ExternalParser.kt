// Stand-in for Tika's external parser, under the app build's shortened names: a() drains a stream and closes it.
package org.apache.tika.parser.external

import java.io.InputStream

object ExternalParser {
    @JvmStatic
    fun a(stream: InputStream?) {
        stream?.use { it.readBytes() }
    }
}
