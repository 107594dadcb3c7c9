/*
 * Lists the account's payment methods for the lock screen, and lets the user add, edit, hide,
 * remove and attach a QR image to each one. It also edits the phone number customers are told to
 * call. load() rebuilds the whole screen from two API reads. Every change (dialog save, switch
 * toggle, removal or QR upload) sends one request and then calls load() again, so the cards always
 * reflect the server rather than local edits. The QR picker is the one asynchronous round trip: a
 * card's button stores the method id in qrFor, then launches the picker, whose callback reads that
 * id back.
 */
package com.zalroren.partner.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.zalroren.partner.R
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import org.json.JSONObject

class PaymentDetailsActivity : Screen() {

    /**
     * Id of the payment method whose QR button was tapped last. It is set just before
     * pickQr.launch and is not cleared afterwards; while it is null, a picked image is ignored.
     */
    private var qrFor: String? = null
    /**
     * Decoded QR bitmaps keyed by their URL, kept for the life of the activity. Each load()
     * rebuilds every card, and this cache lets the rebuilt cards reuse images without fetching
     * them again.
     */
    private val qrCache = mutableMapOf<String, Bitmap>()

    /**
     * Registered as a property initializer so it runs during construction, before the activity
     * starts, which the Activity Result API requires. A cancelled pick delivers a null uri and
     * does nothing.
     */
    private val pickQr = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val id = qrFor ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        safely {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@safely
            // Downscale so the longer side is at most 1400 px before uploading.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: error("That image couldn't be read")
            // Scales by the longer side and keeps the aspect ratio, multiplying before dividing.
            // For example, 3000x2000 becomes 1400 by 2800000/3000 = 933 px. Images already within
            // 1400 px pass through untouched.
            val small = if (maxOf(bmp.width, bmp.height) > 1400) {
                Bitmap.createScaledBitmap(
                    bmp,
                    bmp.width * 1400 / maxOf(bmp.width, bmp.height),
                    bmp.height * 1400 / maxOf(bmp.width, bmp.height),
                    true
                )
            } else bmp
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect here; the bytes are always
            // re-encoded as PNG to match the "image/png" type sent below.
            small.compress(Bitmap.CompressFormat.PNG, 100, out)

            val r = api.upload(
                "/api/retailer/payment-methods/$id/qr",
                "image", out.toByteArray(), "image/png", "qr.png"
            )
            say(r.optString("message", "QR uploaded"))
            // Reloads so the card shows the new qrUrl and its label switches to "Change QR".
            load()
        }
    }

    override fun build() {
        // Passing null as the existing method opens the dialog in create mode for the given kind.
        val add = hbox(this).apply {
            addView(
                button(context, "Add UPI", ButtonStyle.GOLD, R.drawable.ic_qr) { edit(null, "upi") }
                    .weight(1f)
                    .margins(0, 0, 0, 8)
            )
            addView(button(context, "Add bank", ButtonStyle.PRIMARY, R.drawable.ic_store) { edit(null, "bank") }.weight(1f))
        }
        // Pinned as a footer, so the add buttons sit outside the list that refresh() replaces and
        // stay put across reloads.
        pinFooter(add)
    }

    override fun load() = refresh()

    private fun refresh() = safely {
        setTitle(
            "Payment details",
            if (session.isAdmin) "JMF's own, for house sales" else "Shown on your customers' lock screens"
        )

        // The JSON array is converted to a list of objects, so the empty check and forEach below
        // work on it directly.
        val list = api.getList("/api/retailer/payment-methods").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }
        // A failed settings read only leaves out the phone section below instead of stopping the
        // payment methods from showing.
        val settings = runCatching { api.getData("/api/retailer/settings") }.getOrNull()

        val out = mutableListOf<View>()

        out.add(vbox(this, 18).apply {
            background = rounded(context, col(R.color.ink), 22)
            addView(text(context, "When a customer's phone is locked", TextStyle.STRONG, Color.WHITE))
            addView(text(
                context,
                "they tap Show payment details and see these, even with no internet. After paying, they call you to unlock.",
                TextStyle.BODY, col(R.color.on_ink_muted)
            ).margins(4))
        })

        // The row's subtitle depends on the role and on whether supportPhone is set. With no
        // supportPhone, it explains that the shop number is in use.
        if (settings != null) {
            out.add(sectionTitle("Number customers call"))
            out.add(sheet(this, 8).apply {
                addView(row(
                    context,
                    settings.str("lockScreenPhone") ?: "Not set",
                    if (session.isAdmin)
                        "Shown on JMF's own phones when locked. Tap to change."
                    else if (settings.str("supportPhone") == null)
                        "Your shop number. Tap to use a different one."
                    else "Shown on the lock screen. Tap to change.",
                    R.drawable.ic_call
                ) { editPhone(settings) })
            })
        }

        out.add(sectionTitle("Ways to pay you"))

        if (list.isEmpty()) {
            out.add(emptyState(
                this,
                "Nothing added yet",
                "Add your UPI ID and QR code, or your bank account. Customers see them on the lock screen."
            ))
        } else {
            list.forEach { m ->
                out.add(card(m).margins(0, 12))
            }
        }

        // All views are gathered first and handed over in one show() call, replacing the screen's
        // previous content.
        show(*out.toTypedArray())
    }

    private fun card(m: JSONObject): LinearLayout {
        // A method with no "active" field counts as shown. A hidden one stays listed but is drawn
        // with a different border and at 60% opacity.
        val active = m.optBoolean("active", true)
        val isUpi = m.str("kind") == "upi"

        val card = vbox(this, 16).apply {
            background = rounded(
                context, col(R.color.surface),
                20, col(if (active) R.color.line else R.color.setup_wash)
            )
            alpha = if (active) 1f else 0.6f
        }

        val head = hbox(card.context).apply {
            val labels = vbox(context).apply {
                addView(text(context, m.str("label") ?: if (isUpi) "UPI" else "Bank", TextStyle.SECTION))
                addView(text(context, if (isUpi) "UPI" else "Bank transfer", TextStyle.SMALL))
            }
            addView(labels.weight(1f))
            addView(MaterialSwitch(context).apply {
                isChecked = active
                contentDescription = "Show on lock screen"
                // Turning the switch does not change the card by itself. toggle() patches the
                // server and reloads, and the rebuilt switch takes its state from the response.
                setOnCheckedChangeListener { sw, on ->
                    // Only react to the user's own taps.
                    if (sw.isPressed) toggle(m, on)
                }
            })
        }
        card.addView(head)

        if (isUpi) {
            val body = hbox(card.context).apply { gravity = Gravity.TOP }
            val img = ImageView(body.context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = rounded(context, col(R.color.paper), 12)
                layoutParams = LinearLayout.LayoutParams(dp(110), dp(110)).apply {
                    marginEnd = dp(14)
                }
            }
            body.addView(img)

            val qrUrl = m.str("qrUrl")
            if (qrUrl != null) {
                // On a cache miss, the image is fetched in lifecycleScope and is cached only if it
                // decodes. If api.bytes yields null or the bytes don't decode, the frame keeps its
                // rounded background with no image.
                qrCache[qrUrl]?.let { img.setImageBitmap(it) } ?: lifecycleScope.launch {
                    api.bytes(qrUrl)?.let {
                        val bmp = BitmapFactory.decodeByteArray(it, 0, it.size)
                        if (bmp != null) { qrCache[qrUrl] = bmp; img.setImageBitmap(bmp) }
                    }
                }
            } else {
                // With no QR uploaded, a muted QR icon fills the 110 dp frame, inset by 30 dp on
                // each side.
                img.setImageResource(R.drawable.ic_qr)
                img.setColorFilter(col(R.color.muted))
                img.setPadding(dp(30), dp(30), dp(30), dp(30))
            }

            val meta = vbox(body.context).apply {
                addView(text(context, "UPI ID", TextStyle.SMALL))
                addView(text(context, m.str("upiId") ?: "—", TextStyle.STRONG))
                m.str("payeeName")?.let { addView(text(context, it, TextStyle.MUTED).margins(4)) }
                addView(button(
                    context,
                    if (m.str("qrUrl") == null) "Upload QR" else "Change QR",
                    ButtonStyle.OUTLINE, R.drawable.ic_qr
                ) {
                    // getString throws a JSONException if the object has no "id".
                    qrFor = m.getString("id")
                    pickQr.launch("image/*")
                }.wrap().margins(8))
            }
            body.addView(meta.weight(1f))
            card.addView(body.margins(12))
        } else {
            val bank = vbox(card.context).apply {
                setPadding(0, dp(8), 0, 0)
            }
            kv(bank, "Bank", m.str("bankName"))
            kv(bank, "Account", m.str("accountNumber"), true)
            kv(bank, "IFSC", m.str("ifsc"), true)
            kv(bank, "Name", m.str("payeeName"))
            kv(bank, "Branch", m.str("branch"))
            card.addView(bank)
        }

        m.str("instructions")?.let { note -> card.addView(text(card.context, note, TextStyle.MUTED).margins(8)) }

        hbox(card.context).also { actions ->
            actions.addView(button(actions.context, "Edit", ButtonStyle.QUIET) { edit(m, m.str("kind") ?: "upi") }.weight(1f))
            actions.addView(button(actions.context, "Remove", ButtonStyle.QUIET) { remove(m) }.weight(1f))
            card.addView(actions)
        }

        return card
    }

    private fun edit(existing: JSONObject?, kind: String) {
        // Local helper that builds one text field. The initial value comes from the existing
        // method when editing, or a default when creating.
        fun input(hint: String, initial: String?, type: Int = InputType.TYPE_CLASS_TEXT) =
            EditText(this).apply {
                this.hint = hint
                inputType = type
                setText(initial.orEmpty())
                textSize = 16f
            }

        val label = input("Name shown to customers", existing?.str("label") ?: if (kind == "upi") "UPI" else "Bank transfer")
        val payee = input("Account holder name", existing?.str("payeeName") ?: session.shopName)
        val upi = input("UPI ID, e.g. yourshop@okicici", existing?.str("upiId"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val bank = input("Bank, e.g. State Bank of India", existing?.str("bankName"))
        val acct = input("Account number", existing?.str("accountNumber"), InputType.TYPE_CLASS_NUMBER)
        val ifsc = input("IFSC, e.g. SBIN0001234", existing?.str("ifsc"),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val branch = input("Branch (optional)", existing?.str("branch"))
        val note = input("Note for customers (optional)", existing?.str("instructions"))

        val form = vbox(this).apply {
            setPadding(dp(22), dp(4), dp(22), 0)
            addView(label); addView(payee)
            // All inputs are built, but only the fields for this kind are added to the form. The
            // hidden inputs keep whatever the existing method held, and their values are still
            // read on save.
            if (kind == "upi") addView(upi) else {
                addView(bank); addView(acct); addView(ifsc); addView(branch)
            }
            addView(note)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(if (existing == null) (if (kind == "upi") "Add UPI" else "Add bank account") else "Edit")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Save") { _, _ ->
                safely {
                    // Blank fields become null, and org.json's put removes a key when the value is
                    // null, so blank optional fields are left out of the body entirely. The label
                    // is not converted this way, so a blank label is sent as an empty string.
                    val body = JSONObject()
                        .put("kind", kind)
                        .put("label", label.text.toString().trim())
                        .put("payee_name", payee.text.toString().trim().ifBlank { null })
                        .put("upi_id", upi.text.toString().trim().ifBlank { null })
                        .put("bank_name", bank.text.toString().trim().ifBlank { null })
                        .put("account_number", acct.text.toString().trim().ifBlank { null })
                        .put("ifsc", ifsc.text.toString().trim().ifBlank { null })
                        .put("branch", branch.text.toString().trim().ifBlank { null })
                        .put("instructions", note.text.toString().trim().ifBlank { null })
                    // Editing patches the method by its id, while creating posts to the
                    // collection.
                    val r = if (existing != null)
                        api.patch("/api/retailer/payment-methods/${existing.getString("id")}", body)
                    else api.post("/api/retailer/payment-methods", body)
                    // A newly created UPI method has no QR yet, and the QR upload needs the id
                    // that exists only after this save, so the message points the user to it.
                    say(
                        if (existing == null && kind == "upi") "Saved. Now upload your QR code."
                        else r.optString("message", "Saved")
                    )
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun toggle(m: JSONObject, on: Boolean) = safely {
        // The patch body carries only the active flag.
        api.patch("/api/retailer/payment-methods/${m.getString("id")}", JSONObject().put("active", on))
        say(if (on) "Shown on lock screens" else "Hidden from lock screens")
        load()
    }

    private fun remove(m: JSONObject) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Remove ${m.str("label")}?")
            .setMessage("Customers won't see it on the lock screen after their phone next syncs.")
            .setPositiveButton("Remove") { _, _ ->
                safely {
                    // The id is read when the user confirms, from the same object the card was
                    // built from.
                    api.delete("/api/retailer/payment-methods/${m.getString("id")}")
                    say("Removed")
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun editPhone(settings: JSONObject) {
        val cur = EditText(this).apply {
            hint = "Phone number for customers"
            inputType = InputType.TYPE_CLASS_PHONE
            // Pre-filled with the custom number if one is set, otherwise with the shop's
            // contactPhone.
            setText(settings.str("supportPhone") ?: settings.str("contactPhone"))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Number customers call")
            .setMessage(
                if (session.isAdmin)
                    "This shows on the lock screen of every phone JMF financed directly, and on a shop's phones if that shop has no number."
                else "This shows on the lock screen of every phone you financed. Leave it blank to use your shop number (${settings.str("contactPhone")})."
            )
            .setView(vbox(this).apply { setPadding(dp(22), 0, dp(22), 0); addView(cur) })
            .setPositiveButton("Save") { _, _ ->
                safely {
                    // The trimmed text is sent as it is, even when empty; unlike the payment form,
                    // a blank value is not turned into null here.
                    val r = api.patch("/api/retailer/settings",
                        JSONObject().put("support_phone", cur.text.toString().trim()))
                    say(r.optString("message", "Saved"))
                    load()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
