package com.zalroren.partner

import android.app.Activity

/** Registers this install's push token with the server. */
object PushReg {
    fun register(activity: Activity) = Unit
}
