package com.zalroren.partner.ui

import kotlinx.coroutines.delay

/** Poll a sent command for up to ~30s until the phone confirms or reports a failure. */
internal suspend fun LoanActivity.sendCommand(name: String, id: String) {
    // 15 polls, two seconds apart, give about 30 seconds. Failed requests and other statuses just
    // wait for the next poll.
    repeat(15) {
        delay(2000)
        val d = runCatching {
            api.getData("/api/device-finance/devices/$deviceId/commands/$id")
        }.getOrNull() ?: return@repeat
        when (d.str("status")) {
            "acknowledged" -> { say("$name done. The phone confirmed it."); load(); return }
            "failed"       -> { say("$name failed on the phone: ${d.str("failure_reason") ?: "no reason given"}"); load(); return }
        }
    }
    say("$name is queued. The phone will apply it when it next connects.")
}
