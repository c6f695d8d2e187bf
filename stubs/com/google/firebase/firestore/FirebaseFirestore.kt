// Stand-in for a Firestore database instance, under the app build's shortened names: j() terminates it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore {
    @JvmField var terminated = false

    fun j(): Task<Void?> {
        terminated = true
        return Tasks.forResult(null)
    }
}
