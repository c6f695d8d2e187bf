// Stand-in for the Flutter messaging plugin's background service, on Flutter's engine: keeps each intent and releases its latch.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    @JvmField val intents = ArrayList<Intent>()

    fun A(intent: Intent, latch: CountDownLatch) {
        intents.add(intent)
        latch.countDown()
    }

    companion object {
        @JvmField val i = FlutterFirebaseMessagingBackgroundService()
    }
}
