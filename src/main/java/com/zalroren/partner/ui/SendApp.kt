/*
 * Polls the server every 2 seconds, up to 20 times (about 40 seconds), for a sent app command's
 * status; on acknowledgement or failure it removes the key from pendingApp, tells the user and
 * reloads, otherwise it reports the command as queued.
 */
package com.zalroren.partner.ui

import kotlinx.coroutines.delay

/** Poll a sent app command and clear its pending entry once the phone confirms (or fails). */
internal suspend fun LoanActivity.sendApp(key: String, id: String) {
    repeat(20) {
        delay(2000)
        val d = runCatching {
            api.getData("/api/device-finance/devices/$deviceId/commands/$id")
        }.getOrNull() ?: return@repeat
        when (d.str("status")) {
            "acknowledged" -> {
                pendingApp.remove(key)
                say("Done.")
                load()
                return
            }
            "failed" -> {
                pendingApp.remove(key)
                val reason = d.str("failure_reason") ?: "the phone refused it"
                say(if (reason.contains("could be hidden") || reason.contains("refused"))
                    "Can't do that to this app — it's a system or protected app." else "Failed: $reason")
                load()
                return
            }
        }
    }
    // Here the pendingApp entry is kept.
    say("Queued. It will apply when the phone next connects.")
}
