/*
 * Keeps one process-wide RuntimeHolder in current; getInstance throws IllegalStateException until
 * current is set.
 */
package transport

class RuntimeHolder(val uploader: Uploader) {
    /** The caller's uploader. */
    fun interface Uploader {
        fun upload(context: TransportHandle.Context, attempt: Int)
    }

    companion object {
        @JvmField var current: RuntimeHolder? = null

        @JvmStatic
        fun getInstance(): RuntimeHolder = current ?: throw IllegalStateException("Not initialized!")
    }
}
