/*
 * Posts to the device's default-wallpaper endpoint and shows the server's message, or a fallback
 * if it has none. It then reloads the activity; a failed post throws before say and load run.
 */
package com.zalroren.partner.ui

internal class ConfirmWallpaperTask(private val activity: LoanActivity) {
    suspend fun run() {
        val response = activity.api.post("/api/device-finance/devices/${activity.deviceId}/wallpaper/default")
        val message = response.optString("message", "Northwind wallpaper sent")
        activity.say(message)
        activity.load()
    }
}
