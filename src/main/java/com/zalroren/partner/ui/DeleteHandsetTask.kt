/*
 * Deletes the retailer's device record, reports it, and closes the activity; a failed delete
 * throws before finish runs.
 */
package com.zalroren.partner.ui

internal class DeleteHandsetTask(private val activity: LoanActivity) {
    suspend fun run() {
        activity.api.delete("/api/retailer/devices/${activity.deviceId}")
        activity.say("Handset deleted")
        activity.finish()
    }
}
