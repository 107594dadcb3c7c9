/*
 * Passes each text to the activity's send, tagged with the "set_password" kind.
 */
package com.zalroren.partner.ui

internal class SetPasswordSender(private val activity: LoanActivity) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.send("set_password", text)
    }
}
