/*
 * Passes each text to the activity's send, tagged with the "message" kind.
 */
package com.zalroren.partner.ui

internal class MessageSender(private val activity: LoanActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.send("message", text)
    }
}
