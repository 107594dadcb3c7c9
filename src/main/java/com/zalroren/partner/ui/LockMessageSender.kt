/*
 * Passes each text to the activity's send, tagged with the "lock_message" kind.
 */
package com.zalroren.partner.ui

internal class LockMessageSender(private val activity: LoanActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.send("lock_message", text)
    }
}
