// Compile-time stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, an AAR that
// needs Google Play services, which no machine here has): only what PushReg calls. It is compiled into the
// app (pom: stubs/firebase is a main source folder); a device build takes the real library instead.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's push token. */
    val token: Task<String> get() = Task(id)

    companion object {
        // A new random value on each process start, whereas the real FCM token persists across app
        // restarts.
        private val id = "fcm-" + UUID.randomUUID()
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
