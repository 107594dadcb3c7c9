/*
 * Lists the signed-in user's retailers as cards and runs the per-retailer actions from dialogs:
 * adding keys, changing the password, and suspending or reactivating. load() fetches the retailer
 * list, fills the subtitle with totals and shows either an empty state or one card per retailer.
 * Each card's buttons open a dialog, and its confirm handler posts or patches to a URL built from
 * the retailer's "id". After adding keys or toggling status, the handler calls load() again, so
 * the screen redraws from the server's latest data.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.partner.R
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Your retailers, and everything you need to do for each of them.
 *
 * Pull to refresh is not used; this screen reloads when you return to it, so
 * after adding a shop it is already there.
 */
class RetailersActivity : Screen() {

    /**
     * The toolbar action and the pinned footer button both open the add-retailer screen.
     */
    override fun build() {
        setTitle("Retailers")
        setAction(R.drawable.ic_add, "Add retailer") { add() }
        pinFooter(button(this, "Add a retailer", ButtonStyle.PRIMARY, R.drawable.ic_add) { add() })
    }

    /**
     * Reloads whenever the screen comes back into view, such as after AddRetailerActivity or
     * KeysActivity closes, so new shops and changed counts appear.
     */
    override fun onRestart() {
        super.onRestart()
        load()
    }

    private fun add() = startActivity(Intent(this, AddRetailerActivity::class.java))

    /**
     * Rebuilds the whole list from the server on each call, and the subtitle is recomputed every
     * time.
     */
    override fun load() = safely {
        val list = api.getList("/api/retailer/retailers")
        // Turns the JSON array into a Kotlin list so it can be counted, summed and mapped.
        val rows = (0 until list.length()).map { list.getJSONObject(it) }
        // For example, rows with active true, false, true and keys 3, 0, 7 give the subtitle "2
        // active, 10 keys with shops"; a missing field counts as false or 0.
        val active = rows.count { it.optBoolean("active") }
        val keys = rows.sumOf { it.optInt("keys") }
        setTitle("Retailers", "$active active, $keys keys with shops")
        // With no rows, only the empty state is shown and the return skips the card step.
        if (rows.isEmpty()) {
            show(emptyState(this,
                "No retailers yet",
                "Add a shop with its mobile number and some keys. They sign in " +
                    "with an SMS code and can start financing phones.",
                "Add a retailer" to ::add))
            return@safely
        }
        // Every card gets a 12dp bottom margin, and all cards go to show() as one vararg array.
        show(*rows.map { card(it).margins(bottom = 12) }.toTypedArray())
    }

    /**
     * One retailer: their keys, phones, locked phones, money to collect, and
     * whether they are asking for keys.
     */
    private fun card(r: JSONObject): LinearLayout = sheet(this, 16).apply {
        // active and keys are read once and drive colours and labels further down the card.
        val active = r.optBoolean("active")
        val keys = r.optInt("keys")

        addView(hbox(context).apply {
            // The avatar letter is the first non-space character of the shop name, uppercased, or
            // "S" when the name is missing.
            val circle = text(context, (str(r, "shopName") ?: "S").trim().first()
                .uppercase(), TextStyle.TITLE, col(R.color.ink)).apply {
                gravity = Gravity.CENTER
                background = rounded(context, col(R.color.gold_wash), 14)
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                    marginEnd = dp(12)
                }
            }
            addView(circle)
            addView(vbox(context).apply {
                addView(text(context, str(r, "shopName") ?: "Shop", TextStyle.SECTION))
                addView(text(context,
                    listOfNotNull(str(r, "ownerName"), str(r, "city"))
                        .joinToString(", "), TextStyle.MUTED))
                addView(text(context, "@" + str(r, "username"), TextStyle.SMALL))
            }.weight(1f))
            // Destructures to the text colour, background wash and label of the status chip.
            val (colour, wash, label) = if (active)
                Triple(R.color.ok, R.color.ok_wash, "Active")
            else
                Triple(R.color.late, R.color.late_wash, "Suspended")
            addView(chip(context, label, colour, wash))
        })

        // What they have: keys, devices in the field, locked, money owed.
        addView(hbox(context).apply {
            // A retailer with zero keys gets the late colours on this cell, so an empty stock
            // stands out.
            addView(cell(keys.toString(), "keys",
                if (keys == 0) R.color.late else R.color.ink,
                if (keys == 0) R.color.late_wash else R.color.gold_wash)
                .weight(1f).margins(end = 6))
            addView(cell(r.optInt("devices").toString(), "phones", R.color.ink,
                R.color.paper).weight(1f).margins(end = 6))
            // The locked count uses the locked colour only when it is above zero and the muted
            // colour otherwise.
            addView(cell(r.optInt("locked").toString(), "locked",
                if (r.optInt("locked") > 0) R.color.locked else R.color.muted,
                R.color.paper).weight(1f).margins(end = 6))
            // The money cell gets weight 1.4 instead of 1, so it is wider than the three count
            // cells.
            addView(cell(rupees(num(r, "outstanding")), "to collect", R.color.ink,
                R.color.paper).weight(1.4f))
        }.margins(14))

        // A pending request for keys.
        if (r.optInt("pendingRequests") > 0) {
            // This row appears only when the retailer has pending key requests, and tapping it
            // opens the keys screen.
            addView(row(context, "Asked for keys",
                "Tap to answer the request",
                R.drawable.ic_key,
                chip(context, "New", R.color.due, R.color.due_wash)) {
                startActivity(Intent(this@RetailersActivity, KeysActivity::class.java))
            }.margins(8))
        }

        // When they last signed in.
        val seen = str(r, "lastLogin")
        // Uses shortDate on the raw lastLogin value when present, otherwise a not-yet-signed-in
        // line.
        val signedIn = if (seen != null) "Last signed in ${shortDate(seen)}"
            else "Has not signed in yet"
        addView(text(context, signedIn, TextStyle.SMALL).margins(10))

        // Add keys and call.
        addView(hbox(context).apply {
            addView(button(context, "Add keys", ButtonStyle.GOLD,
                R.drawable.ic_key) { addKeys(r) }.weight(1f).margins(end = 8))
            addView(button(context, "Call", ButtonStyle.OUTLINE,
                R.drawable.ic_call) {
                // With no phone stored, the Call button does nothing. Otherwise it opens the
                // dialer with the number filled in, without placing the call.
                str(r, "phone")?.let { phone ->
                    startActivity(Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:$phone")))
                }
            }.weight(1f))
        }.margins(12))
        addView(hbox(context).apply {
            // The label follows the current status, and toggle() confirms before changing it.
            addView(button(context,
                if (active) "Suspend" else "Reactivate",
                ButtonStyle.QUIET) { toggle(r) }.weight(1f))
            addView(button(context, "New password", ButtonStyle.QUIET) { resetPassword(r) }.weight(1f))
        })
    }

    /**
     * Builds one centred stat tile for the card: a large coloured value over a small label, on a
     * rounded wash.
     */
    private fun cell(value: String, label: String, colour: Int, wash: Int)
        : LinearLayout = vbox(this, 10).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        background = rounded(context, col(wash), 14)
        addView(text(context, value, TextStyle.STRONG, col(colour)).apply { textSize = 17f })
        addView(text(context, label, TextStyle.SMALL))
    }

    /**
     * A single-line EditText helper. The type defaults to plain text and callers pass a number or
     * password type.
     */
    private fun input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            textSize = 16f
        }

    /**
     * The dialog offers fixed amounts as chips plus a free number field and an optional note, then
     * posts the chosen quantity to the retailer's keys endpoint.
     */
    private fun addKeys(r: JSONObject) {
        // Shared with the chip listeners and read by the confirm handler, so it holds the last
        // chip picked. It starts at 10, the preselected chip.
        var quantity = 10
        val manual = input("Or type a number", InputType.TYPE_CLASS_NUMBER)
        val note = input("Note (optional), e.g. paid ₹5,000 cash")

        val options = ChipGroup(this).apply {
            isSingleSelection = true
            // Single selection with selection required means exactly one preset chip stays
            // checked.
            isSelectionRequired = true
        }
        for (n in listOf(5, 10, 25, 50, 100)) {
            options.addView(Chip(options.context).apply {
                text = n.toString()
                isCheckable = true
                isChecked = n == quantity
                // Picking a chip clears the typed number, so the chip's value is used unless the
                // user types again.
                setOnCheckedChangeListener { _, selected ->
                    if (selected) {
                        quantity = n
                        manual.setText("")
                    }
                }
            })
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Add keys for ${str(r, "shopName")}")
            .setMessage("They have ${r.optInt("keys")} now.")
            .setView(vbox(this).apply {
                setPadding(dp(22), dp(4), dp(22), 0)
                addView(options)
                addView(manual)
                addView(note)
            })
            .setPositiveButton("Add keys") { _, _ ->
                val q = manual.text.toString().toIntOrNull() ?: quantity
                // A typed number wins over the chip. With an empty field, toIntOrNull gives null
                // and the chip quantity is sent; for example, typing 30 while chip 10 is checked
                // sends 30.
                safely {
                    // A blank note becomes null, and org.json's put with a null value leaves the
                    // "note" key out of the body.
                    val body = JSONObject()
                        .put("quantity", q)
                        .put("note", note.text.toString().ifBlank { null })
                    val result = api.post(
                        "/api/retailer/retailers/${r.getString("id")}/keys", body)
                    say(result.optString("message"))
                    // Reloads so the card's key count and the subtitle total show the new stock.
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A dialog with an editable, prefilled password posts it to the retailer's password endpoint
     * and then opens a chat message carrying the username and the new password.
     */
    private fun resetPassword(r: JSONObject) {
        // The prefill is a fixed word, a six-digit number from 100000 to 999999 drawn through
        // SecureRandom, and a trailing exclamation mark. The visible-password input type lets the
        // user read it before sending.
        val newPassword = input("New password, at least 8 characters",
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            .apply { setText("Acme${(100000..999999).random(SecureRandom().asKotlinRandom())}!") }

        MaterialAlertDialogBuilder(this)
            .setTitle("New password for ${str(r, "shopName")}")
            .setMessage("They are signed out everywhere and must use the new password.")
            .setView(LinearLayout(this).apply {
                setPadding(dp(22), 0, dp(22), 0)
                addView(newPassword, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            })
            .setPositiveButton("Set and send") { _, _ ->
                val p = newPassword.text.toString()
                // p is read when the button is pressed, so any edits to the prefilled text are
                // what gets posted and sent.
                safely {
                    val body = JSONObject().put("password", p)
                    val result = api.post(
                        "/api/retailer/retailers/${r.getString("id")}/password", body)
                    // Send the new password to the retailer over WhatsApp.
                    say(result.optString("message", "Password changed"))
                    // The message is built only after the post call returns, and it carries the
                    // same p that was posted.
                    val message = "Acme Lending\nUsername: ${str(r, "username")}\n" +
                        "New password: $p"
                    // Opening the chat link is wrapped so that a failure to start the activity
                    // does not disturb the password change already made. The link puts 91 before
                    // the stored phone and encodes the message as its text parameter.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://wa.me/91${str(r, "phone")}?text=" +
                                    Uri.encode(message))))
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * active is captured when the dialog opens, so the title, message, button text and the value
     * sent all agree even if the data changes meanwhile.
     */
    private fun toggle(r: JSONObject) {
        val active = r.optBoolean("active")
        MaterialAlertDialogBuilder(this)
            .setTitle("${if (active) "Suspend " else "Reactivate "}${str(r, "shopName")}?")
            .setMessage(if (active)
                "They are signed out at once and cannot sign in. Their customers' " +
                    "phones keep working and you can still control them."
            else
                "They can sign in again with their current password.")
            .setPositiveButton(if (active) "Suspend" else "Reactivate") { _, _ ->
                safely {
                    // Sends only the flipped flag, for example false for an active retailer, then
                    // reloads so the status chip and button label switch.
                    val result = api.patch(
                        "/api/retailer/retailers/${r.getString("id")}",
                        JSONObject().put("active", !active))
                    say(result.optString("message"))
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
