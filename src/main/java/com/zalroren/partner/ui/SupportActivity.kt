/*
 * Shows a support screen in one of two modes chosen by session.isAdmin. Shops see contact numbers
 * with dial and WhatsApp buttons plus their own message threads; admins see every thread with
 * reply controls and can edit the contact list and the opening hours. load fetches the messages,
 * then the render method for the role makes a second request for contacts and hours and builds the
 * views. Every write (sending a message, replying, saving numbers or hours) ends by calling load,
 * so the screen is rebuilt from the server. Contact edits never change a list in place: each save
 * sends the whole contacts array together with the hours.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.partner.R

import org.json.JSONArray
import org.json.JSONObject

class SupportActivity : Screen() {

    /**
     * The compose footer is pinned only for non-admin sessions; admins answer through each
     * thread's Reply button instead.
     */
    override fun build() {
        if (!session.isAdmin) {
            pinFooter(button(this, "Write to JMF", ButtonStyle.PRIMARY, R.drawable.ic_message) { compose() })
        }
    }

    /**
     * Messages are fetched here and passed to the render method, which fetches contacts and hours
     * itself. Every save path calls this again to rebuild the whole screen.
     */
    override fun load() = safely {
        setTitle(if (session.isAdmin) "Support messages" else "Contact JMF")
        val array = api.getList("/api/retailer/support/messages")
        // JSONArray is not a Kotlin collection, so its indexes are mapped to objects. An empty
        // array gives an empty list, which the render methods turn into an empty-state view.
        val messages = (0 until array.length()).map { array.getJSONObject(it) }
        if (session.isAdmin) renderAdmin(messages) else renderRetailer(messages)
    }

    // ---- Retailer view: contact options + their own threads ----

    private fun renderRetailer(messages: List<JSONObject>) = safely(false) {
        val data = api.getData("/api/retailer/support")
        val contacts = data.optJSONArray("contacts")

        val banner = vbox(this, 20).apply {
            background = rounded(context, col(R.color.ink), 24)
            addView(text(context, "We're here to help", TextStyle.TITLE, Color.WHITE))
            addView(
                text(
                    context,
                    "Open ${data.optString("hours", "9 AM to 7 PM")}. Call for anything urgent, " +
                        "like a phone that won't unlock. Write for everything else.",
                    TextStyle.BODY, col(R.color.on_ink_muted),
                ).margins(top = 6)
            )
        }

        val call = sheet(this, 8)
        // A missing contacts key and an empty array both show the same placeholder, so shops are
        // pointed to the write button.
        if (contacts == null || contacts.length() == 0) {
            call.addView(text(
                call.context,
                "Phone numbers aren't set up yet. Write to JMF below.",
                TextStyle.MUTED,
            ).apply { setPadding(dp(8), dp(14), dp(8), dp(14)) })
        } else for (i in 0 until contacts.length()) {
            val c = contacts.getJSONObject(i)
            // Entries without a phone are skipped entirely and add no row and no divider.
            val phone = c.str("phone") ?: continue
            // This checks childCount rather than i, so a divider goes only between rows that were
            // actually added. If the first entries are skipped, no divider is left at the top.
            if (call.childCount > 0) call.addView(divider(call.context))
            call.addView(hbox(call.context).apply {
                setPadding(dp(8), dp(10), dp(8), dp(10))
                addView(vbox(context).apply {
                    addView(text(context, c.str("label") ?: "Support", TextStyle.STRONG))
                    addView(text(context, phone, TextStyle.MUTED))
                }.weight(1f))
                addView(button(context, "Call", ButtonStyle.OUTLINE, R.drawable.ic_call) {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                }.wrap().margins(right = 8))
                addView(button(context, "WhatsApp", ButtonStyle.OUTLINE, R.drawable.ic_whatsapp) {
                    // Only digits are kept before the prefix check. For example, "98765 43210"
                    // gives ten digits and becomes "919876543210", while "+91 98765 43210" already
                    // has twelve digits and is used unchanged.
                    val digits = phone.filter { ch -> ch.isDigit() }.let { d ->
                        // Ten-digit numbers get the 91 country code.
                        if (d.length == 10) "91$d" else d
                    }
                    // runCatching absorbs the exception startActivity throws when no app can open
                    // the link, so the tap does nothing instead of crashing.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits")))
                    }
                }.wrap())
            })
        }

        val views = mutableListOf<View>(
            banner,
            sectionTitle("Call or WhatsApp"),
            call,
            sectionTitle("Your messages"),
        )
        if (messages.isEmpty()) {
            views.add(emptyState(this, "No messages yet", "Write to JMF and the reply will appear here."))
        } else messages.forEach { views.add(thread(it).margins(bottom = 10)) }
        show(*views.toTypedArray())
    }

    /**
     * Builds one message card and is used by both modes. The admin flag changes the wording of the
     * open chip, adds the store name to the date line and adds the action row.
     */
    fun thread(m: JSONObject, admin: Boolean = false): LinearLayout = sheet(this, 16).apply {
        addView(hbox(context).apply {
            addView(text(context, m.str("subject") ?: "Message", TextStyle.STRONG).weight(1f))
            // Any status other than "open" or "answered", including a missing one, falls through
            // to the Closed chip.
            addView(when (m.str("status")) {
                "open" -> chip(context,
                    if (admin) "Needs reply" else "Waiting", R.color.due, R.color.due_wash)
                "answered" -> chip(context, "Answered", R.color.ok, R.color.ok_wash)
                else -> chip(context, "Closed", R.color.muted, R.color.setup_wash)
            })
        })
        addView(text(
            context,
            if (admin)
                "${m.str("store_name")}, ${shortDate(m.str("created_at"))}"
            else shortDate(m.str("created_at")),
            TextStyle.SMALL,
        ).margins(top = 2))
        addView(
            text(context, m.str("message"), TextStyle.BODY).also {
                it.background = rounded(it.context, col(R.color.paper), 14)
                it.setPadding(dp(12), dp(10), dp(12), dp(10))
            }.margins(top = 10)
        )
        // The reply bubble is drawn only when a reply is present. Gravity END and the 32 left
        // margin set it to the right of the shop's message, like a chat.
        m.str("reply")?.let { reply ->
            addView(
                vbox(context).apply {
                    gravity = Gravity.END
                    addView(text(context, reply, TextStyle.BODY, Color.WHITE).also {
                        it.background = rounded(it.context, col(R.color.ink), 14)
                        it.setPadding(dp(12), dp(10), dp(12), dp(10))
                    })
                    addView(
                        text(context, "JMF, ${shortDate(m.str("replied_at"))}", TextStyle.SMALL).margins(top = 4)
                    )
                }.margins(top = 8, left = 32)
            )
        }
        // Closed threads get no action row. Without a contact_phone only Reply is added, and its
        // weight lets it fill the whole row.
        if (admin && m.str("status") != "closed") addView(hbox(context).apply {
            val ph = m.str("contact_phone")
            if (ph != null) addView(
                button(context, "Call", ButtonStyle.OUTLINE, R.drawable.ic_call) {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$ph")))
                }.weight(1f).margins(right = 8)
            )
            addView(button(context, "Reply", ButtonStyle.PRIMARY, R.drawable.ic_message) {
                reply(m)
            }.weight(1f))
        }.margins(top = 12))
    }

    // ---- Admin view: edit contact numbers and reply ----

    private fun renderAdmin(messages: List<JSONObject>) = safely(false) {
        // The count drives the subtitle; for example, three open threads give "3 need a reply" and
        // none gives "All answered".
        val open = messages.count { it.str("status") == "open" }
        setTitle("Support", if (open == 0) "All answered" else "$open need a reply")

        val data = api.getData("/api/retailer/support")
        // The array becomes a List so editContact can index it and copy it. A missing key becomes
        // an empty list through orEmpty.
        val contacts = data.optJSONArray("contacts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        val hours = data.optString("hours", "9 AM to 7 PM")

        val numbers = sheet(this, 8)
        if (contacts.isEmpty()) numbers.addView(text(
            numbers.context,
            "No numbers yet. Shops see “Phone numbers aren't set up yet”.",
            TextStyle.MUTED,
        ).apply { setPadding(dp(8), dp(14), dp(8), dp(14)) })
        // Each row passes its own index, so tapping the second row edits contacts[1].
        contacts.forEachIndexed { i, c ->
            if (i > 0) numbers.addView(divider(numbers.context))
            numbers.addView(row(numbers.context, c.str("label") ?: "Support", c.str("phone"), R.drawable.ic_call) {
                editContact(contacts, hours, i)
            })
        }
        // The hours row always follows a divider, even when the only entry above it is the
        // placeholder.
        numbers.addView(divider(numbers.context))
        numbers.addView(row(
            numbers.context,
            "Open $hours", "Opening hours shown to shops. Tap to change.", R.drawable.ic_help,
        ) { editHours(contacts, hours) })

        val parts = mutableListOf<View>(
            sectionTitle("Numbers shops call",
                button(this, "Add", ButtonStyle.QUIET, R.drawable.ic_call) {
                    // A null index tells editContact to append a new entry instead of replacing
                    // one.
                    editContact(contacts, hours, null)
                }.wrap()),
            numbers,
            sectionTitle("Messages from shops"),
        )
        if (messages.isEmpty()) {
            parts.add(emptyState(this, "No messages", "Messages retailers send from the app appear here."))
        } else messages.forEach { parts.add(thread(it, admin = true).margins(bottom = 10)) }
        show(*parts.toTypedArray())
    }

    /**
     * Handles add, edit and remove with one dialog. index null means add; otherwise the entry at
     * index is prefilled and can be replaced or removed. The list passed in is never changed; a
     * new list is built and sent through saveSupport with the unchanged hours.
     */
    fun editContact(contacts: List<JSONObject>, hours: String, index: Int?) {
        val existing = index?.let { contacts[it] }
        val label = EditText(this).apply {
            setHint("Name, e.g. Support or Accounts")
            setText(existing?.str("label") ?: "Support")
        }
        val phone = EditText(this).apply {
            setHint("Phone number")
            inputType = InputType.TYPE_CLASS_PHONE
            setText(existing?.str("phone") ?: "")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(if (existing == null) "Add a support number" else "Support number")
            .setMessage("Shops see this on Contact JMF and can call or WhatsApp it.")
            .setView(vbox(this).apply {
                setPadding(dp(22), 0, dp(22), 0)
                addView(label)
                addView(phone)
            })
            .setPositiveButton("Save") { _, _ ->
                val updated = JSONObject()
                    .put("label", label.text.toString().trim())
                    .put("phone", phone.text.toString().trim())
                // The caller's list is copied before the change. For example, with three contacts
                // and index 1, the middle entry is replaced and the size stays three; with index
                // null the new entry becomes the fourth.
                val next = contacts.toMutableList().apply {
                    if (index == null) add(updated) else set(index, updated)
                }
                saveSupport(next, hours)
            }
            .apply {
                // Remove is offered only for existing entries. filterIndexed drops just that
                // position, so removing index 0 from [A, B] sends [B].
                if (index != null) setNeutralButton("Remove") { _, _ ->
                    saveSupport(contacts.filterIndexed { i, _ -> i != index }, hours)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The save sends contacts and hours together, so this passes the current contacts back
     * unchanged with only the hours replaced.
     */
    fun editHours(contacts: List<JSONObject>, hours: String) {
        val input = EditText(this).apply {
            setHint("e.g. 9 AM to 7 PM")
            setText(hours)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Opening hours")
            .setView(vbox(this).apply {
                setPadding(dp(22), 0, dp(22), 0)
                addView(input)
            })
            .setPositiveButton("Save") { _, _ -> saveSupport(contacts, input.text.toString().trim()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Contacts and hours are always sent together in one PUT. The response's message is shown, or
     * "Saved" if it has none, and then load rebuilds both the list and the hours row.
     */
    private fun saveSupport(contacts: List<JSONObject>, hours: String) = safely {
        val body = JSONObject()
            .put("contacts", JSONArray(contacts))
            .put("hours", hours)
        val response = api.put("/api/retailer/support", body)
        say(response.optString("message", "Saved"))
        load()
    }

    // ---- Actions ----

    private fun compose() {
        val subject = EditText(this).apply { setHint("Subject, e.g. Phone won't unlock") }
        val body = EditText(this).apply {
            setHint("Tell JMF what happened")
            minLines = 4
            gravity = Gravity.TOP
            inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Write to JMF")
            .setView(vbox(this).apply {
                setPadding(dp(22), dp(4), dp(22), 0)
                addView(subject)
                addView(body)
            })
            .setPositiveButton("Send") { _, _ -> safely {
                val response = api.post("/api/retailer/support/messages", JSONObject()
                    .put("subject", subject.text.toString().trim())
                    .put("message", body.text.toString().trim()))
                say(response.optString("message", "Sent"))
                load()
            } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Offers three outcomes: send the typed reply, close the thread with no reply, or cancel
     * without a request.
     */
    private fun reply(m: JSONObject) {
        val input = EditText(this).apply {
            setHint("Your reply")
            minLines = 3
            gravity = Gravity.TOP
            inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Reply to ${m.str("store_name")}")
            .setView(vbox(this).apply {
                setPadding(dp(22), dp(4), dp(22), 0)
                addView(input)
            })
            .setPositiveButton("Send reply") { _, _ ->
                send(m, input.text.toString().trim(), close = false)
            }
            .setNeutralButton("Close without reply") { _, _ -> send(m, "", close = true) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun send(m: JSONObject, reply: String, close: Boolean) = safely {
        // ifBlank turns a blank reply into null, and org.json's put with a null value removes the
        // key. So "Close without reply" sends only close=true, and a blank "Send reply" sends
        // close=false with no reply field.
        val body = JSONObject()
            .put("reply", reply.ifBlank { null })
            .put("close", close)
        // getString throws if the message has no id, unlike the str lookups used elsewhere on this
        // object.
        val response = api.post("/api/retailer/support/messages/${m.getString("id")}/reply", body)
        say(response.optString("message"))
        load()
    }
}
