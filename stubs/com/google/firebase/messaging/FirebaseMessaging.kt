// Stand-in for Firebase Messaging's client, whose members here carry the app build's shortened names: it counts the syncs asked for.
package com.google.firebase.messaging

class FirebaseMessaging {
    @JvmField var syncs = 0

    fun l() {
        syncs++
    }
}
