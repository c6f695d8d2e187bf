// Stand-in for Tika's external embedder, under the app build's shortened names: a() copies input to output.
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

object ExternalEmbedder {
    @JvmStatic
    fun a(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }
}
