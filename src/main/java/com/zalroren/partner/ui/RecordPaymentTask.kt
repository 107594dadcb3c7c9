/*
 * Records a payment against the activity's loan, then refreshes the screen from the server. run
 * posts the amount, the method and an optional reference with an idempotency key, and shows the
 * server's message. It then fetches the device data again and redraws the header and the page, in
 * that order.
 */
package com.zalroren.partner.ui

import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class RecordPaymentTask(
    private val activity: LoanActivity,
    private val value: Double,
    private val methods: Array<String>,
    private val method: Ref.IntRef,
    private val ref: EditText,
    private val key: String,
) {
    suspend fun run() {
        val response = activity.api.post(
            "/api/retailer/loans/${activity.loan.getString("id")}/payments",
            JSONObject().put("amount", value)
                .put("payment_method", methods[method.element].lowercase().replace(" ", "_"))
                .put("reference_number", ref.text.toString().ifBlank { null }),
            mapOf("Idempotency-Key" to key),
        )
        activity.say(response.optString("message", "Payment recorded"))
        // data is replaced before both renders, so they show the updated loan state.
        activity.data = activity.api.getData("/api/device-finance/devices/${activity.deviceId}")
        activity.renderHeader()
        activity.renderPage()
    }
}
