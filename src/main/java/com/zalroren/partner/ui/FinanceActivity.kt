/*
 * Walks a seven-step form in which render rebuilds the whole screen for the current step. Typed
 * values live in values and uploaded file URLs live in docs, so moving between steps keeps
 * everything. Photo picks and signatures come back through activity-result launchers that read
 * pendingSlot to know which slot they fill. The plan step asks the server for a quote after each
 * edit and keeps only the latest answer. Submit refuses while uploads are in flight, then posts
 * one body built from values, docs and the plan and opens the phone setup screen for the new
 * device id.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.zalroren.partner.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Finance a phone: a stepped form (customer, KYC photos, guarantor and witness, phone, EMI plan,
 * signatures, review) that ends with a financed loan and goes on to set the phone up.
 */
class FinanceActivity : Screen() {
    /**
     * Declaration order drives the form: the title counts ordinals, Back and Next move by ordinal,
     * and the last entry gets the Finance button.
     */
    enum class Step(val title: String) {
        CUSTOMER("Customer"), DOCUMENTS("KYC photos"), GUARANTOR("Guarantor & witness"), PHONE("Phone"),
        PLAN("EMI plan"), SIGN("Signatures"), REVIEW("Review"),
    }

    /** A signature slot; [who] names the signer as the form reads now. */
    class Signer(val title: String, val key: String, val who: () -> String)

    /**
     * The step render draws. Only go changes it, besides the review sheets whose taps lead back to
     * a step.
     */
    var step = Step.CUSTOMER
    /** Uploaded files' URLs by slot: the customer's KYC photo fields, the hand-over photo, signatures. */
    val docs = mutableMapOf<String, String>()
    /**
     * Slot keys with an upload still running. Their rows show "Uploading…", their buttons ignore
     * taps, and submit refuses while any remain.
     */
    val uploading = mutableSetOf<String>()
    /** What the form holds, by body key, kept across steps. */
    val values = mutableMapOf<String, String>()
    /** The shown step's fields, by value key. */
    val fields = mutableMapOf<String, View>()
    /**
     * Only plan() reads this, and only once values holds a "lateFee" entry; until then no late fee
     * is sent.
     */
    var lateFee = 0
    /** The slot a picked photo or a signature comes back for. */
    var pendingSlot: String? = null
    /**
     * quote holds the last successful quote, or null after a failure. The review step and the
     * agreement preview read their money figures from it.
     */
    private var quote: JSONObject? = null
    private var quoteView: TextView? = null
    /**
     * Raised by every requote so that answers arriving out of order can be recognised and dropped.
     */
    private var quoteSeq = 0

    /**
     * A cancelled signature (null result) or a missing slot does nothing. Otherwise the slot is
     * marked uploading and redrawn before saveSignature gets the file's bytes.
     */
    val signLauncher = registerForActivityResult(SignActivity.Contract()) { out ->
        val key = pendingSlot ?: return@registerForActivityResult
        if (out == null) return@registerForActivityResult
        uploading += key; render()
        lifecycleScope.launch { saveSignature(this@FinanceActivity, out.file.readBytes(), key, out) }
    }
    /**
     * The shop's signature is kept in two parts: the image in app storage and its uploaded URL in
     * preferences. build reuses it only when both are present.
     */
    val savedSigFile by lazy { File(filesDir, "shop_signature.png") }
    val savedSigPrefs: SharedPreferences by lazy { getSharedPreferences("signature", MODE_PRIVATE) }
    val savedSigKey = "shop_signature_url"

    /**
     * Each pick uploads to the slot that was pending when the picker opened. The returned data.url
     * becomes the slot's entry in docs.
     */
    private val pickDoc = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val key = pendingSlot ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        uploading += key; render()
        // The finally block clears the uploading mark even when the upload fails. It redraws only
        // if the documents step is still shown, so a later step's fields are not rebuilt while the
        // user is typing.
        safely {
            try {
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Couldn't read that image")
                docs[key] = api.upload("/api/retailer/documents", "image", bytes, "image/jpeg", "$key.jpg")
                    .getJSONObject("data").getString("url")
            } finally { uploading -= key; if (step == Step.DOCUMENTS) render() }
        }
    }

    /** Reads the IMEI from a photo of the box's barcode or QR code; a box with two gives IMEI 2 too. */
    private val scan = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The image is decoded and scanned off the main thread. A code that can't be read gives
        // null, and the "No IMEI found" message follows.
        safely {
            val read = withContext(Dispatchers.IO) {
                val bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: error("Couldn't read that image")
                // ZXing wants the ARGB pixels as one array of width × height ints, read row by
                // row.
                val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
                runCatching {
                    MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))),
                        mapOf(DecodeHintType.TRY_HARDER to true)).text
                }.getOrNull()
            }
            // Only runs of exactly 15 digits count; the lookarounds reject a 15-digit slice of a
            // longer number. So "A356938035643809 B356938035643817" gives two IMEIs, while a
            // 16-digit run gives none. distinct keeps a repeated IMEI from filling IMEI 2 as well.
            val imeis = Regex("(?<!\\d)\\d{15}(?!\\d)").findAll(read ?: "").map(ScannerImeiMatch).distinct().toList()
            if (imeis.isEmpty()) { say("No IMEI found in that picture. Type it in."); return@safely }
            // The first match goes to IMEI 1 and the second to IMEI 2; any further matches are
            // ignored. Any IMEI 2 already in the form stays when only one is found.
            values["imei"] = imeis[0]
            imeis.getOrNull(1)?.let { values["imei2"] = it }
            render()
        }
    }

    /** KYC photos (the customer fields that hold them) and the hand-over photo. */
    private val photos = listOf("photo_url" to "Customer photo", "adhar_front_image" to "Aadhaar front",
        "adhar_back_image" to "Aadhaar back", "pan_card_image" to "PAN card", "bank_account_image" to "Bank passbook",
        "handover_photo" to "Customer with the phone")

    /**
     * The local copy of each signature, shown on its card; it is kept in the cache directory.
     */
    fun sigFile(key: String) = File(cacheDir, "$key.png")

    /**
     * Pull-to-refresh is off because the form has nothing to reload.
     */
    override fun build() {
        swipe.isEnabled = false
        // A remembered shop signature signs this agreement too, until the shop signs again.
        savedSigPrefs.getString(savedSigKey, null)?.takeIf { savedSigFile.exists() }?.let { docs["sigShop"] = it }
    }

    override fun load() = render()

    /** Draws the current step from [values] and [docs], with Back and Next (or Finance) pinned below. */
    fun render() {
        // For example, the third step reads "Step 3 of 7 · Guarantor & witness".
        setTitle("Finance a phone", "Step ${step.ordinal + 1} of ${Step.values().size} · ${step.title}")
        // Views from the previous step are forgotten. A quote answer that arrives while another
        // step is shown then writes to nothing, because quoteView is null.
        fields.clear(); quoteView = null
        val b = vbox()
        val words = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        val lines = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        val number = InputType.TYPE_CLASS_NUMBER
        when (step) {
            Step.CUSTOMER -> {
                field(b, "name", "Customer's full name", words)
                field(b, "guardian_name", "Father's / guardian's name", words)
                field(b, "phone", "Mobile number", InputType.TYPE_CLASS_PHONE)
                field(b, "address", "Address", lines)
                field(b, "adhar_card_number", "Aadhaar number (12 digits)", number)
                field(b, "pan_card_number", "PAN number", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
            }
            Step.DOCUMENTS -> b.addView(sheet(8).apply {
                photos.forEach { (key, label) ->
                    val status = when { key in uploading -> "Uploading…"; docs[key] != null -> "Uploaded ✓"; else -> "Not added" }
                    addView(row(context, label, status, trailing = button(if (docs[key] != null) "Change" else "Upload", ButtonStyle.OUTLINE) {
                        // While the slot is still uploading the tap does nothing, so a second
                        // upload can't race the first into docs.
                        if (key !in uploading) { pendingSlot = key; pickDoc.launch("image/*") }
                    }))
                }
            })
            Step.GUARANTOR -> {
                b.addView(text("Guarantor (optional)", TextStyle.SECTION).margins(top = 8))
                field(b, "guarantor_name", "Guarantor's name", words)
                field(b, "guarantor_guardian_name", "Guarantor's father / guardian", words)
                field(b, "guarantor_relation", "Guarantor's relation to customer", lines).asRelationPicker("Guarantor's relation")
                field(b, "guarantor_phone", "Guarantor's mobile", InputType.TYPE_CLASS_PHONE)
                field(b, "guarantor_address", "Guarantor's address", lines)
                field(b, "guarantor_aadhaar", "Guarantor's Aadhaar number", number)
                b.addView(text("Witness", TextStyle.SECTION).margins(top = 18))
                field(b, "witness_name", "Witness name", words)
                field(b, "witness_address", "Witness address", lines)
                field(b, "witness_phone", "Witness mobile", InputType.TYPE_CLASS_PHONE)
            }
            Step.PHONE -> {
                field(b, "brand", "Brand", words)
                field(b, "model", "Model", words)
                field(b, "colour", "Colour", words)
                field(b, "imei", "IMEI 1 (15 digits)", number)
                b.addView(button("Scan IMEI", ButtonStyle.OUTLINE, R.drawable.ic_qr) { scan.launch("image/*") }.margins(top = 8))
                field(b, "imei2", "IMEI 2 (optional)", number)
                field(b, "invoice_no", "Invoice number", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
            }
            Step.PLAN -> {
                // Price, down payment and EMI count each ask for a new quote on every keystroke;
                // quoteSeq drops the stale answers.
                field(b, "price", "Phone price (₹)", number) { requote() }
                field(b, "down_payment", "Down payment (₹)", number) { requote() }
                field(b, "instalments", "Number of EMIs", number) { requote() }
                b.addView(text("Late fee on each EMI paid late", TextStyle.STRONG).margins(top = 14))
                val presets = listOf("0" to "None", "100" to "₹100", "200" to "₹200", "other" to "Other")
                val custom = vbox().apply {
                    // The custom field is shown when the stored fee is not a preset key. A stored
                    // "150" shows it, while "100" or "0" keep it hidden.
                    visibility = if (values["lateFee"].let { it != null && presets.none { p -> p.first == it } }) View.VISIBLE else View.GONE
                }
                val fee = PlanStepLateFeeListener(custom, this)
                b.addView(hbox().apply {
                    presets.forEach { (v, label) -> addView(weight(button(label, ButtonStyle.OUTLINE) { fee(v) }, 1f).margins(right = 4)) }
                })
                // An empty or unreadable custom fee counts as 0.
                field(custom, "lateFee", "Late fee (₹)", number) { lateFee = values["lateFee"]?.toIntOrNull() ?: 0; requote() }
                b.addView(custom)
                quoteView = text("Enter the price to see the EMI", TextStyle.BODY)
                b.addView(sheet(14).apply { addView(quoteView) }.margins(top = 14))
                // Quoting on every render means that coming back to this step shows a quote right
                // away.
                requote()
            }
            // A guarantor card appears only when a guarantor name is filled; see signers.
            Step.SIGN -> signers().forEach { signer ->
                val signed = docs[signer.key] != null
                b.addView(sheet(14).apply {
                    addView(text(signer.title, TextStyle.STRONG))
                    addView(text(signer.who(), TextStyle.MUTED))
                    // The shop slot falls back to the remembered signature image when this form
                    // has no fresh one. The image shows only when the slot also has an uploaded
                    // URL.
                    val file = sigFile(signer.key).takeIf { it.exists() } ?: savedSigFile.takeIf { signer.key == "sigShop" }
                    if (signed && file != null && file.exists()) addView(ImageView(context).apply {
                        setImageBitmap(BitmapFactory.decodeFile(file.path)); adjustViewBounds = true
                    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(90)))
                    addView(text(when { signer.key in uploading -> "Uploading…"; signed -> "Signed ✓ · tap to sign again"; else -> "Tap to sign" }, TextStyle.SMALL))
                    // The uploading flag is captured at render time, and render runs again
                    // whenever it changes.
                    setOnClickListener(SignCardClickListener(signer.key in uploading, this@FinanceActivity, signer))
                }.margins(top = 10))
            }
            Step.REVIEW -> {
                // Photos count as added once they have an uploaded URL, not merely when they were
                // picked.
                val added = { key: String -> if (docs[key] != null) "Added ✓" else "Not added" }
                review(b, Step.CUSTOMER, "Name" to values["name"], "Father / guardian" to values["guardian_name"],
                    "Mobile" to values["phone"], "Address" to values["address"], "Aadhaar" to values["adhar_card_number"],
                    "PAN" to values["pan_card_number"])
                review(b, Step.DOCUMENTS, *photos.map { (key, label) -> label to added(key) }.toTypedArray())
                review(b, Step.GUARANTOR, "Guarantor" to values["guarantor_name"], "Relation" to values["guarantor_relation"],
                    "Guarantor's mobile" to values["guarantor_phone"], "Witness" to values["witness_name"],
                    "Witness mobile" to values["witness_phone"])
                review(b, Step.PHONE, "Phone" to listOfNotNull(values["brand"], values["model"]).joinToString(" "),
                    "Colour" to values["colour"], "IMEI 1" to values["imei"], "IMEI 2" to values["imei2"], "Invoice" to values["invoice_no"])
                // These figures come from the server's last quote, not from the typed values. With
                // no quote yet, every one of them is null.
                review(b, Step.PLAN, "Price" to quote?.let { rupees(it.num("price")) }, "Down payment" to quote?.let { rupees(it.num("down_payment")) },
                    "EMI" to quote?.let { "${rupees(it.num("emi"))} × ${it.optInt("instalments")}" },
                    "Late fee" to quote?.let { rupees(it.num("late_fee")) })
                review(b, Step.SIGN, *signers().map { it.title to if (docs[it.key] != null) "Signed ✓" else "Not signed" }.toTypedArray())
                b.addView(button("Preview agreement", ButtonStyle.OUTLINE, R.drawable.ic_list) {
                    // The draft goes to the preview as a JSON string; nothing is saved on the
                    // server.
                    startActivity(Intent(this, AgreementActivity::class.java).putExtra(AgreementActivity.EXTRA_PREVIEW, agreement().toString()))
                }.margins(top = 16))
            }
        }
        show(b)
        pinFooter(hbox().apply {
            // There is no Back button on the first step, so go never gets index -1.
            if (step.ordinal > 0) addView(weight(button("Back", ButtonStyle.OUTLINE) { go(step.ordinal - 1) }, 1f).margins(right = 8))
            // On the last step Next turns into Finance, so go never gets an index past REVIEW.
            addView(weight(if (step == Step.REVIEW) button("Finance this phone", ButtonStyle.GOLD) { submit() }
                else button("Next", ButtonStyle.PRIMARY) { go(step.ordinal + 1) }, 1f))
        })
    }

    /**
     * to is an ordinal; Step.values() is in declaration order.
     */
    private fun go(to: Int) { step = Step.values()[to]; render() }

    /** A text field for values[key]; [onChange] runs after each edit. */
    private fun field(parent: LinearLayout, key: String, hint: String, type: Int, onChange: (() -> Unit)? = null): TextInputEditText {
        val layout = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle)
        val edit = TextInputEditText(layout.context).apply {
            inputType = type
            // The text is set before the watcher is attached, so restoring a saved value doesn't
            // trigger onChange. That stops the plan step from quoting once per field on every
            // render.
            setText(values[key].orEmpty())
            addTextChangedListener(SearchTextWatcher { values[key] = it; onChange?.invoke() })
        }
        layout.hint = hint
        layout.addView(edit)
        fields[key] = edit
        parent.addView(layout.margins(top = 8))
        return edit
    }

    /** A review section: its rows, and a tap takes the form back to [to]. */
    private fun review(b: LinearLayout, to: Step, vararg rows: Pair<String, String?>) {
        b.addView(sheet(14).apply {
            addView(hbox().apply {
                addView(weight(text(to.title, TextStyle.SECTION), 1f))
                addView(text("Edit", TextStyle.STRONG))
            })
            // Rows are handed to kv exactly as they are, nulls included.
            rows.forEach { (label, value) -> kv(this, label, value) }
            setOnClickListener(ReviewSectionClickListener(this@FinanceActivity, to))
        }.margins(top = 10))
    }

    /**
     * The who lambdas read values when they are called, so a name edited later shows on the next
     * render. Without a guarantor name, the guarantor signer is left out.
     */
    private fun signers() = listOfNotNull(
        Signer("Customer's signature", "sigCustomer") { values["name"].orEmpty() },
        Signer("Guarantor's signature", "sigGuarantor") { values["guarantor_name"].orEmpty() }
            .takeIf { !values["guarantor_name"].isNullOrBlank() },
        Signer("Shop's signature", "sigShop") { session.shopName ?: session.name ?: "" },
    )

    /** The plan as the quote and the finance call take it. */
    private fun plan() = JSONObject().apply {
        // Blank or unreadable numbers are left out rather than sent as 0. For example, price
        // "12000" and an empty down payment give {"price":12000.0}.
        listOf("price", "down_payment", "instalments").forEach { k -> values[k]?.toDoubleOrNull()?.let { put(k, it) } }
        if (values.containsKey("lateFee")) put("late_fee", lateFee)
    }

    /** Quotes the plan again; the answer (or what is missing) shows under the plan. */
    fun requote() {
        val body = plan()
        // Each call takes a new number. If quote 4 answers after quote 5 was sent, 4 no longer
        // equals quoteSeq and its answer is ignored.
        val seq = ++quoteSeq
        lifecycleScope.launch {
            // A failure such as an ApiError is caught here. It clears quote and shows its message
            // in place of the figures.
            val q = runCatching { api.post("/api/device-finance/quote", body).getJSONObject("data") }
            if (seq != quoteSeq) return@launch
            quote = q.getOrNull()
            quoteView?.text = q.fold({
                "EMI ${rupees(it.num("emi"))} a month × ${it.optInt("instalments")}\n" +
                    "Financed ${rupees(it.num("financed"))} · interest ${rupees(it.num("interest"))} · total ${rupees(it.num("total"))}\n" +
                    "EMIs from ${it.str("first_due").shortDate()} to ${it.str("final_due").shortDate()} · late fee ${rupees(it.num("late_fee"))}"
            }, { it.message ?: "No quote" })
        }
    }

    /** The values under [prefix] ("guarantor_", "witness_") as one object; null when none is filled. */
    private fun nested(prefix: String) = JSONObject().apply {
        // The prefix is cut from each key, so "guarantor_phone" goes as "phone". Blank values are
        // left out and the rest are trimmed; with nothing filled the result is null, and the put
        // of null drops the key.
        values.filter { (k, v) -> k.startsWith(prefix) && v.isNotBlank() }.forEach { (k, v) -> put(k.removePrefix(prefix), v.trim()) }
    }.takeIf { it.length() > 0 }

    private fun signatures() = JSONObject().apply {
        // A slot with no uploaded URL is put as null, which org.json drops instead of storing.
        listOf("customer" to "sigCustomer", "guarantor" to "sigGuarantor", "shop" to "sigShop").forEach { (k, slot) -> put(k, docs[slot]) }
    }

    /**
     * Blank values become null and drop out of o, so only filled keys are sent. o itself is
     * returned, changed in place.
     */
    private fun pick(o: JSONObject, vararg keys: String) = o.apply { keys.forEach { put(it, values[it]?.trim()?.ifBlank { null }) } }

    /** The draft agreement, in the shape AgreementActivity renders. */
    private fun agreement() = JSONObject()
        .put("mobile", pick(JSONObject(), "brand", "model", "colour", "imei", "imei2", "invoice_no"))
        .put("customer", pick(JSONObject(), "name", "guardian_name", "phone", "address")
            .put("aadhaar", values["adhar_card_number"]?.ifBlank { null }).put("pan", values["pan_card_number"]?.ifBlank { null }))
        .put("guarantor", nested("guarantor_")).put("witness", nested("witness_")).put("finance", quote)
        .put("signatures", signatures()).put("handover_photo", docs["handover_photo"])
        .put("shop", JSONObject().put("name", session.shopName))

    private fun submit() {
        // Uploads still running would leave their slots out of docs, and so out of the body.
        if (uploading.isNotEmpty()) { say("Wait for the uploads to finish"); return }
        val customer = pick(JSONObject(), "name", "guardian_name", "phone", "address", "adhar_card_number", "pan_card_number")
        // Every photo except the hand-over photo goes into the customer object under its own field
        // name. The hand-over photo is sent at the top level below.
        photos.dropLast(1).forEach { (key, _) -> customer.put(key, docs[key]) }
        // The plan numbers and the phone fields share the top level of the body, with the
        // customer, guarantor, witness and signatures nested beside them.
        val body = pick(plan(), "brand", "model", "colour", "imei", "imei2", "invoice_no").put("customer", customer)
            .put("guarantor", nested("guarantor_")).put("witness", nested("witness_"))
            .put("signatures", signatures()).put("handover_photo", docs["handover_photo"])
        safely {
            val device = api.post("/api/device-finance/devices", body).getJSONObject("data")
            // The new device's id goes to setup. finish removes this form from the back stack, so
            // the phone can't be financed twice by going back.
            startActivity(Intent(this, SetupActivity::class.java).putExtra("id", device.getString("id")))
            finish()
        }
    }
}
