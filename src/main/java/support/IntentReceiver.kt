/*
 * Single-method callback that receives an Intent to handle.
 */
package support

import android.content.Intent

fun interface IntentReceiver {
    fun handleIntent(intent: Intent)
}
