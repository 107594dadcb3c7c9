/*
 * Builds a keys screen whose content depends on the session role: admins see the request queue,
 * everyone else sees their own balance. The retailer path fetches balance, requests and ledger in
 * one call, then shows a balance hero, a sheet of pending requests and a history made of ledger
 * rows followed by rejected requests. Its request dialog posts a quantity and an optional note.
 * The admin path splits all requests into pending cards and an answered list, and each card opens
 * a dialog that posts to an approve or reject endpoint. Every successful post calls load() again,
 * so the screen is always rebuilt from server data.
 */
package com.zalroren.partner.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.partner.R
import org.json.JSONArray
import org.json.JSONObject

/** Retailer: balance + request + ledger + history. Admin: key-request queue. */
class KeysActivity : Screen() {

    override fun load() {
        // This is the single entry point, and both dialogs call it again after a successful post
        // to redraw the whole screen.
        if (session.isAdmin) loadAdmin() else loadRetailer()
    }

    private fun loadRetailer() = safely {
        setTitle("Keys")
        val data = api.getData("/api/retailer/keys")
        // optInt yields 0 when the balance is missing, so the hero then shows 0 and the plural
        // label.
        val balance = data.optInt("balance")
        // Missing arrays become empty ones, so the loops below simply run zero times.
        val requests = data.optJSONArray("requests") ?: JSONArray()
        val ledger = data.optJSONArray("ledger") ?: JSONArray()
        // Only pending requests go to the waiting sheet; rejected ones are gathered again for
        // history, and any other status shows in neither place.
        val openRequests = (0 until requests.length()).map { requests.getJSONObject(it) }
            .filter { it.str("status") == "pending" }

        val hero = vbox(this, 24).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = rounded(context, col(R.color.ink), 26)
            val coin = text(context, balance.toString(), TextStyle.DISPLAY, col(R.color.ink)).apply {
                textSize = 44f
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(col(R.color.gold_light))
                    setStroke(dp(5), col(R.color.gold))
                }
                layoutParams = LinearLayout.LayoutParams(dp(120), dp(120))
            }
            addView(coin)
            // Only a balance of exactly 1 gets the singular label, so 0 reads "0 keys left".
            addView(text(context, if (balance == 1) "key left" else "keys left", TextStyle.TITLE, Color.WHITE)
                .margins(12))
            val explain = text(context, "Each phone you finance uses one key. When you run out, you can't " +
                "finance a phone until JMF adds more.", TextStyle.BODY, col(R.color.on_ink_muted))
                .apply { gravity = Gravity.CENTER }
            addView(explain.margins(6))
            addView(button(context, "Request keys", ButtonStyle.GOLD, R.drawable.ic_key) {
                requestKeys()
            }.margins(18))
        }

        // takeIf gives null for an empty list, so no sheet is built and listOfNotNull drops it
        // from the layout.
        val openSheet = openRequests.takeIf { it.isNotEmpty() }?.let {
            sheet(this, 16).apply {
                background = rounded(context, col(R.color.gold_wash), 18, col(R.color.gold_light))
                addView(text(context, "Waiting for JMF", TextStyle.STRONG))
                for (r in it) {
                    val qty = r.optInt("quantity")
                    addView(text(context, "$qty keys, asked ${r.str("created_at")
                        .shortDate()}", TextStyle.MUTED).margins(4))
                }
            }
        }

        val history = sheet(this, 8).apply {
            setPadding(dp(14), dp(4), dp(14), dp(4))
            val entries = (0 until ledger.length()).map { ledger.getJSONObject(it) }
            val rejected = (0 until requests.length()).map { requests.getJSONObject(it) }
                .filter { it.str("status") == "rejected" }
            // The placeholder appears only when there are neither ledger entries nor rejected
            // requests.
            if (entries.isEmpty() && rejected.isEmpty()) {
                addView(text(context, "No keys yet. Request some to start financing phones.", TextStyle.MUTED)
                    .apply { setPadding(0, dp(12), 0, dp(12)) })
            }
            // The index check puts dividers between ledger rows only, never above the first one.
            entries.forEachIndexed { i, entry ->
                if (i > 0) addView(divider(context))
                addView(ledgerRow(entry))
            }
            // Rejected rows test childCount instead of an index because ledger rows may already be
            // present; two entries leave three children (row, divider, row), so the first rejected
            // row still gets a divider.
            rejected.forEach { r ->
                if (childCount > 0) addView(divider(context))
                addView(hbox(context).apply {
                    setPadding(0, dp(12), 0, dp(12))
                    addView(weight(vbox(context).apply {
                        addView(text(context, "Request for ${r.optInt("quantity")} turned down", TextStyle.STRONG))
                        // The note line is added only when str yields a non-null value.
                        r.str("decision_note")?.let { addView(text(context, it, TextStyle.MUTED)) }
                    }, 1f))
                    addView(text(context, r.str("decided_at").shortDate(), TextStyle.SMALL))
                })
            }
        }

        // The hero always comes first, and the optional sheet, section title and history follow in
        // that order.
        show(hero, *listOfNotNull(
            openSheet?.margins(12),
            sectionTitle("History"),
            history,
        ).toTypedArray())
    }

    private fun ledgerRow(entry: JSONObject): LinearLayout {
        // A missing delta reads as 0.
        val delta = entry.optInt("delta")
        return hbox(this).apply {
            setPadding(0, dp(12), 0, dp(12))
            // Positive values get an explicit plus and the ok colour, while negative values
            // already carry their minus from toString; 5 shows "+5", -1 shows "-1", and 0 shows
            // "0" in the muted colour.
            val sign = text(context, if (delta > 0) "+$delta" else "$delta", TextStyle.SECTION,
                col(if (delta > 0) R.color.ok else R.color.muted)).apply {
                gravity = Gravity.END
                // A fixed 52dp width with end gravity keeps the amounts right-aligned in one
                // column.
                layoutParams = LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(14) }
            }
            addView(sign)
            addView(weight(vbox(context).apply {
                // Any unrecognised reason, including a missing one, is labelled as an adjustment.
                addView(text(context, when (entry.str("reason")) {
                    "purchase" -> "Keys added by JMF"
                    "phone_financed" -> "Phone financed"
                    "request_approved" -> "Keys from JMF"
                    else -> "Adjustment"
                }, TextStyle.STRONG))
                entry.str("note")?.let { addView(text(context, it, TextStyle.MUTED).apply { maxLines = 1 }) }
            }, 1f))
            addView(vbox(context).apply {
                gravity = Gravity.END
                addView(text(context, entry.str("created_at").shortDate(), TextStyle.SMALL))
                addView(text(context, "Left ${entry.optInt("balance_after")}", TextStyle.SMALL))
            })
        }
    }

    private fun requestKeys() {
        // The chip listeners below write to this local, so it always holds the last preset picked;
        // it starts at 10 to match the chip checked first.
        var qty = 10
        val custom = EditText(this).apply {
            hint = "Or type a number"; inputType = InputType.TYPE_CLASS_NUMBER
        }
        val note = EditText(this).apply { hint = "Note for JMF (optional), e.g. paid by UPI" }
        // Single and required selection mean exactly one preset is checked at any time.
        val chips = ChipGroup(this).apply { isSingleSelection = true; isSelectionRequired = true }
        listOf(10, 25, 50, 100).forEach { n ->
            chips.addView(Chip(chips.context).apply {
                text = "$n keys"; isCheckable = true; isChecked = n == qty
                // Picking a chip clears the typed number so it no longer overrides the chip.
                setOnCheckedChangeListener { _, on -> if (on) { qty = n; custom.setText("") } }
            })
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Request keys")
            .setMessage("JMF will confirm the price and add the keys to your balance.")
            .setView(vbox(this).apply {
                setPadding(dp(22), dp(4), dp(22), 0)
                addView(chips); addView(custom); addView(note)
            })
            .setPositiveButton("Send request") { _, _ ->
                val chosen = custom.text.toString().toIntOrNull() ?: qty
                safely {
                    // A blank note is put as null, and org.json then removes the mapping, so the
                    // body carries only the quantity.
                    val response = api.post("/api/retailer/keys/requests",
                        JSONObject().put("quantity", chosen)
                            .put("note", note.text.toString().ifBlank { null }))
                    say(response.optString("message", "Request sent"))
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---- admin ----
    private fun loadAdmin() = safely {
        // The title is set before the fetch, and set again at 174 with the waiting count once it
        // is known.
        setTitle("Key requests")
        val data = api.getList("/api/retailer/keys/requests")
        val all = (0 until data.length()).map { data.getJSONObject(it) }
        val pending = all.filter { it.str("status") == "pending" }
        // Any status other than pending counts as answered, whether it was approved or rejected.
        val answered = all.filter { it.str("status") != "pending" }

        setTitle("Key requests", if (pending.isEmpty()) "Nothing waiting" else "${pending.size} waiting")
        val views = mutableListOf<View>()

        if (pending.isEmpty()) {
            views += emptyState(this, "No requests waiting",
                "When a retailer asks for keys in their app, it appears here.")
        }
        for (r in pending) {
            val card = sheet(this, 16).apply {
                addView(hbox(context).apply {
                    addView(weight(vbox(context).apply {
                        // Missing shop and contact fields fall back to placeholder text so the
                        // card still renders.
                        addView(text(context, r.str("store_name") ?: "Shop", TextStyle.SECTION))
                        addView(text(context, "${r.str("contact_name") ?: ""}, ${r.str("contact_phone") ?: ""}",
                            TextStyle.MUTED))
                    }, 1f))
                    addView(text(context, r.optInt("quantity").toString(), TextStyle.DISPLAY, col(R.color.gold))
                        .apply { textSize = 30f })
                })
                addView(text(context,
                    "Wants ${r.optInt("quantity")} keys. Has ${r.optInt("key_balance")} now. " +
                        "Asked ${r.str("created_at").shortDate()}.", TextStyle.BODY)
                    .margins(8))
                r.str("note")?.let { addView(text(context, "“$it”", TextStyle.MUTED).margins(4)) }
                addView(hbox(context).apply {
                    // The weights 1 and 1.4 make the Approve button wider than Turn down.
                    addView(weight(button(context, "Turn down", ButtonStyle.OUTLINE) { decide(r, false) }, 1f)
                        .margins(0, 0, 0, 8))
                    addView(weight(button(context, "Approve", ButtonStyle.PRIMARY, R.drawable.ic_check) {
                        decide(r, true) }, 1.4f))
                }.margins(14))
            }
            views += card.margins(0, 12)
        }

        if (answered.isNotEmpty()) {
            views += sectionTitle("Answered")
            views += sheet(this, 8).apply {
                setPadding(dp(14), dp(4), dp(14), dp(4))
                // Only the first 30 answered requests are listed, in the order the server returned
                // them.
                answered.take(30).forEachIndexed { i, r ->
                    if (i > 0) addView(divider(context))
                    // Only approved requests show the approved quantity; every other status reads
                    // "Turned down".
                    kv(this, "${r.str("store_name") ?: "Shop"}, ${r.str("decided_at").shortDate()}",
                        if (r.str("status") == "approved") "Gave ${r.optInt("approved_quantity")}"
                        else "Turned down")
                }
            }
        }

        show(*views.toTypedArray())
    }

    private fun decide(r: JSONObject, approve: Boolean) {
        // This field is prefilled with the requested quantity, but it is added to the dialog only
        // when approving.
        val qty = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(r.optInt("quantity").toString()); hint = "Keys to give"
        }
        val note = EditText(this).apply {
            hint = if (approve) "Note (optional), e.g. paid ₹5,000" else "Reason (optional)"
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(if (approve) "Give keys to ${r.str("store_name") ?: "this shop"}" else "Turn down this request?")
            .setView(vbox(this).apply {
                setPadding(dp(22), dp(4), dp(22), 0)
                if (approve) addView(qty)
                addView(note)
            })
            .setPositiveButton(if (approve) "Give keys" else "Turn down") { _, _ ->
                safely {
                    // getString throws JSONException when the id is missing, unlike the opt* reads
                    // elsewhere, and the throw happens inside the safely block.
                    val path = "/api/retailer/keys/requests/${r.getString("id")}/" +
                        if (approve) "approve" else "reject"
                    val body = JSONObject()
                    // A quantity is sent only on approval, and it falls back to the requested
                    // amount when the field is blank or does not parse.
                    if (approve) body.put("quantity", qty.text.toString().toIntOrNull()
                        ?: r.optInt("quantity"))
                    // Unlike the retailer request, a blank note here is left out of the body
                    // entirely.
                    note.text.toString().takeIf(String::isNotBlank)?.let { body.put("note", it) }
                    val response = api.post(path, body)
                    // The reload rebuilds the queue, so a request that was just decided moves into
                    // the answered list.
                    say(response.optString("message")); load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
