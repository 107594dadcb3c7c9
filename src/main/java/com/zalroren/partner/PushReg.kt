/*
 * Fetches the messaging token asynchronously and, once it arrives, posts it from a main-thread
 * coroutine; only the application context goes into Api, so the pending callback holds no
 * reference to the activity.
 */
package com.zalroren.partner

import android.app.Activity
import com.google.firebase.messaging.FirebaseMessaging
import com.zalroren.partner.api.Api
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Registers this install's push token with the server. */
object PushReg {
    fun register(activity: Activity) {
        val api = Api(activity.applicationContext)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            // A failed registration is left for the next start to try again.
            MainScope().launch { runCatching { api.post("/api/retailer/push-token", JSONObject().put("token", token)) } }
        }
    }
}
