/*
 * Builds an asynchronous Handler on a looper, so its messages are not held back by synchronization
 * barriers.
 */
package profile

import android.os.Handler
import android.os.Looper

object AsyncHandlerFactory {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}
