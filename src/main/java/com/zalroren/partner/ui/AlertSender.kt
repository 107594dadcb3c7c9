/*
 * Passes each text to the activity's send, tagged with the "alert" kind.
 */
package com.zalroren.partner.ui

internal class AlertSender(private val activity: LoanActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.send("alert", text)
    }
}
