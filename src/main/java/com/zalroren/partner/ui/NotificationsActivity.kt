/*
 * Fetches up to 200 device alerts and stores the first alert's "at" value as
 * session.lastAlertSeen. It then rebuilds body: an empty-state panel if there are no alerts,
 * otherwise one card with a row per alert and dividers between rows. Each row has a coloured dot,
 * a label and a sub-line, and tapping it opens LoanActivity on tab 3 for that alert's deviceId.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.zalroren.partner.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Notification pane — the device alert feed across the partner's phones:
 *  SIM changes and tamper warnings. */
class NotificationsActivity : Screen() {

    override fun load() = safely {
        setTitle("Notifications", "Alerts from your phones")
        val payload = api.getList("/api/device-finance/alerts", mapOf("limit" to "200"))
        val items = (0 until payload.length()).map { payload.getJSONObject(it) }

        // Mark everything seen up to the newest alert.
        items.firstOrNull()?.str("at")?.let { session.lastAlertSeen = it }

        // Clearing first means a repeated load replaces the old rows instead of adding to them, in
        // both the empty and the filled branch.
        body.removeAllViews()
        if (items.isEmpty()) {
            body.addView(emptyState(this, "No notifications yet", "SIM changes and tamper warnings from your phones show up here."))
            return@safely
        }

        val card = sheet(this, 8).apply { setPadding(dp(this@NotificationsActivity, 14), dp(this@NotificationsActivity, 2), dp(this@NotificationsActivity, 14), dp(this@NotificationsActivity, 2)) }
        items.forEachIndexed { i, n ->
            if (i > 0) card.addView(divider(card.context))
            // Only a severity of exactly "alert" gets the locked colour for the dot and title; any
            // other or missing value is drawn with ok.
            val alert = n.str("severity") == "alert"
            val row = hbox(card.context).apply {
                setPadding(0, dp(this@NotificationsActivity, 12), 0, dp(this@NotificationsActivity, 12))
                gravity = Gravity.TOP
                isClickable = true
                setOnClickListener {
                    // Rows without a deviceId are still clickable but do nothing.
                    n.str("deviceId")?.let { id ->
                        startActivity(Intent(context, LoanActivity::class.java).putExtra("id", id).putExtra("tab", 3))
                    }
                }
            }
            row.addView(View(row.context).apply {
                background = rounded(context, col(if (alert) R.color.locked else R.color.ok), 100)
                layoutParams = LinearLayout.LayoutParams(dp(this@NotificationsActivity, 10), dp(this@NotificationsActivity, 10)).apply {
                    topMargin = dp(this@NotificationsActivity, 6)
                    marginEnd = dp(this@NotificationsActivity, 12)
                }
            })
            val column = vbox(row.context)
            column.addView(text(column.context, n.str("label") ?: n.str("type") ?: "Event", TextStyle.STRONG,
                if (alert) col(R.color.locked) else null))
            // Missing who or detail values are dropped, but fullDateTime always returns a string,
            // so the time always takes a slot.
            val sub = listOfNotNull(n.str("who"), fullDateTime(n.str("at")), n.str("detail")).joinToString(" · ")
            column.addView(text(column.context, sub, TextStyle.SMALL))
            row.addView(column.weight(1f))
            card.addView(row)
        }
        body.addView(card)
    }

    /** "6 Jul, 2:14 PM" / fallback to the raw string. */
    private fun fullDateTime(iso: String?): String = iso?.let {
        runCatching {
            // Only the first 19 characters are parsed, as UTC, so fractional seconds or a zone
            // suffix are ignored. The result is printed in the device's default zone and locale,
            // and any parse failure falls back to the raw string.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val d = sdf.parse(it.take(19))
            SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(d!!)
        }.getOrDefault(it)
    }.orEmpty()
}
