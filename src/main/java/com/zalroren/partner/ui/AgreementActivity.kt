/*
 * Shows a device-finance agreement as HTML in a WebView and lets the user print it as A4, edit its
 * finance details and add signatures. The agreement comes either from a draft JSON passed in the
 * intent or from the server by device id. build lays out the WebView and a pinned action bar, load
 * supplies the data, and render is the one place that stores the current agreement and redraws it.
 * Edit and signing read that stored agreement, so they do nothing until a render has happened;
 * both send changes to the server and re-render the agreement it returns.
 */
package com.zalroren.partner.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import java.io.File

/**
 * A financed phone's agreement, rendered into a WebView by [AgreementHtml] and printed on A4.
 *
 * Opened two ways with the same code:
 *  - **By device id** — loads the saved agreement (view / print / sign / edit).
 *  - **From a preview** — a draft document handed in through [EXTRA_PREVIEW].
 *
 * The action bar is pinned to the bottom, separate from the scrolling document.
 */
class AgreementActivity : Screen() {

  companion object {
    const val EXTRA_ID = "id"
    const val EXTRA_PREVIEW = "preview"
    /**
     * Puts only the device id in the intent, so screens opened this way are always in
     * saved-agreement mode, never preview.
     */
    fun open(context: Context, deviceId: String) {
      context.startActivity(Intent(context, AgreementActivity::class.java).putExtra(EXTRA_ID, deviceId))
    }
  }

  private val deviceId: String? by lazy { intent.getStringExtra(EXTRA_ID) }

  /** Non-null when this screen was handed a draft document instead of a saved agreement. */
  private val preview: JSONObject? by lazy {
    // A preview extra that is not valid JSON becomes null, so the screen falls back to the device
    // id path.
    intent.getStringExtra(EXTRA_PREVIEW)?.let { runCatching { JSONObject(it) }.getOrNull() }
  }

  private lateinit var web: WebView
  /**
   * Null until the first render; edit and chooseSigner return early while it is null.
   */
  private var agreement: JSONObject? = null

  /** Which party is signing in the sheet running right now. */
  private var signing: String? = null

  /**
   * The sign sheet's result carries only the image file, so the role is taken from signing, set
   * just before launch. A cancelled sheet (null result) or a missing role changes nothing.
   * Otherwise the PNG is uploaded and its URL is stored under the role's field, e.g. role
   * "guarantor" patches guarantor_signature_url.
   */
  private val signLauncher = registerForActivityResult(SignActivity.Contract()) { result ->
    val role = signing ?: return@registerForActivityResult
    if (result == null) return@registerForActivityResult
    safely {
      val png = result.file.readBytes()
      val url = api.upload(
        "/api/retailer/documents", "image", png, "image/png", "$role-signature.png"
      ).getJSONObject("data").getString("url")
      api.patch("/api/device-finance/devices/$deviceId/agreement", JSONObject().put("${role}_signature_url", url))
        .let { render(it.getJSONObject("data")) }
      say("Signature added")
    }
  }

  override fun build() {
    setTitle("Finance agreement", if (preview != null) "Preview, before financing" else null)
    // A preview has nothing to refresh.
    swipe.isEnabled = preview == null

    web = WebView(this).apply {
      webViewClient = WebViewClient()
      settings.javaScriptEnabled = false // the document is static HTML; nothing to execute
      setBackgroundColor(Color.WHITE)
    }
    val frame = sheet(4)
    frame.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    show(frame)

    // ── Bottom action bar ───────────────────────────────────────

    val bar = hbox()
    if (deviceId != null) {
      // Signing and editing need a saved agreement.
      bar.addView(
        weight(button("Sign", ButtonStyle.OUTLINE) { chooseSigner() }, 1f)
          .margins(bottom = 8)
      )
      bar.addView(weight(button("Edit", ButtonStyle.OUTLINE) { edit() }, 1f).margins(bottom = 8))
    }
    // With Sign and Edit present the print button gets weight 1.4 against 1 for each of the
    // others; alone it takes the whole bar.
    bar.addView(weight(button("Print / Save PDF", ButtonStyle.PRIMARY) { print() }, if (deviceId != null) 1.4f else 1f))
    pinFooter(bar)
  }

  override fun load() {
    // A preview wins over a device id: when both extras are present the draft is rendered and
    // nothing is fetched. The return inside let leaves load itself.
    preview?.let { render(it); return }
    val id = deviceId ?: return
    safely { render(api.getData("/api/device-finance/devices/$id/agreement")) }
  }

  private fun render(data: JSONObject) {
    agreement = data
    // Replaces the subtitle with the agreement number when the data has one, which also overwrites
    // the preview subtitle set in build.
    data.str("agreement_no")?.let { setTitle("Finance agreement", it) }
    // Relative URLs in the document need a real base to resolve against.
    val base = "https://app.finance-partner.example".trimEnd('/') + "/"
    web.loadDataWithBaseURL(base, AgreementHtml.build(data), "text/html", "utf-8", null)
  }

  private fun print() {
    // Slashes in the number become dashes in the print job name, e.g. "A/12" gives "Agreement
    // A-12". Before any render it falls back to "Finance agreement".
    val number = agreement?.str("agreement_no")?.replace('/', '-')?.let { "Agreement $it" } ?: "Finance agreement"
    val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
    pm.print(number, web.createPrintDocumentAdapter(number), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
  }

  // ── Editing the finance-only details ────────────────────────

  private fun edit() {
    val agreement = agreement ?: return
    val mobile = agreement.optJSONObject("mobile") ?: JSONObject()
    val customer = agreement.optJSONObject("customer") ?: JSONObject()
    val witness = agreement.optJSONObject("witness") ?: JSONObject()

    // Keyed by the server field name and kept in insertion order, so the saved body follows the
    // form's order.
    val inputs = linkedMapOf<String, TextInputEditText>()
    val form = vbox().apply { setPadding(dp(22), dp(8), dp(22), 0) }
    // Each call adds an outlined input to the form and registers its edit text under key; later
    // calls with the same key would replace the earlier entry.
    fun field(key: String, label: String, value: String?, type: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS) {
      val layout = TextInputLayout(this@AgreementActivity, null, com.google.android.material.R.attr.textInputOutlinedStyle)
      inputs[key] = TextInputEditText(layout.context).apply {
        inputType = type
        setText(value ?: "")
      }
      layout.hint = label
      layout.addView(inputs[key])
      form.addView(layout.margins(top = 8))
    }

    field("guardian_name", "Father's / guardian's name", customer.str("guardian_name"))

    // Spaces are stripped so a stored grouped number fits the numeric input and passes the
    // 12-digit check on save.
    field("aadhaar_number", "Customer's Aadhaar number (12 digits)", customer.str("aadhaar")?.replace(" ", ""), InputType.TYPE_CLASS_NUMBER)
    field("colour", "Phone colour", mobile.str("colour"))
    field("invoice_no", "Invoice number", mobile.str("invoice_no"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    val guarantor = agreement.optJSONObject("guarantor") ?: JSONObject()
    field("guarantor_name", "Guarantor's name", guarantor.str("name"))
    field("guarantor_guardian_name", "Guarantor's father / guardian", guarantor.str("guardian_name"))
    field("guarantor_phone", "Guarantor's mobile", guarantor.str("phone"), InputType.TYPE_CLASS_PHONE)
    field("guarantor_relation", "Guarantor's relation to customer", guarantor.str("relation"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    // The relation is picked from a list rather than typed freely.
    inputs["guarantor_relation"]?.asRelationPicker("Guarantor's relation")
    field("guarantor_address", "Guarantor's address", guarantor.str("address"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    field("witness_name", "Witness name", witness.str("name"))
    field("witness_address", "Witness address", witness.str("address"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    field("witness_phone", "Witness mobile", witness.str("phone"), InputType.TYPE_CLASS_PHONE)

    MaterialAlertDialogBuilder(this)
      .setTitle("Agreement details")
      .setView(ScrollView(this).apply { addView(form) })
      .setPositiveButton("Save") { _, _ ->
        val body = JSONObject()
        // Every field is sent, with blanks as empty strings, so clearing a field sends "" rather
        // than leaving the key out.
        inputs.forEach { (key, field) -> body.put(key, field.text?.toString()?.trim().orEmpty()) }
        // Catch a bad Aadhaar number or witness mobile before sending anything.
        val aadhaar = body.optString("aadhaar_number")
        // A blank Aadhaar number is allowed; an 11-digit one is rejected. The dialog still closes
        // on Save, so the typed values are lost when a check fails.
        if (aadhaar.isNotBlank() && !aadhaar.matches(Regex("^\\d{12}$"))) {
          say("The Aadhaar number must be 12 digits"); return@setPositiveButton
        }
        val witnessPhone = body.optString("witness_phone")
        // Needs ten digits starting with 6–9, e.g. "9876543210" passes while "5876543210" or a
        // "+91" prefix fails. Only the witness number is checked here; guarantor_phone is sent as
        // typed.
        if (witnessPhone.isNotBlank() && !witnessPhone.matches(Regex("^[6-9]\\d{9}$"))) {
          say("The witness's mobile number isn't valid"); return@setPositiveButton
        }
        safely {
          // The server's reply is the updated agreement, and rendering it also replaces the stored
          // agreement used by later edits.
          render(api.patch("/api/device-finance/devices/$deviceId/agreement", body).getJSONObject("data"))
          say("Agreement updated")
        }
      }
      .setNegativeButton("Cancel", null)
      .show()
  }

  // ── Signatures ──────────────────────────────────────────────

  /**
   * Offers the customer, the guarantor (when the agreement has one) and the shopkeeper as signers.
   */
  private fun chooseSigner() {
    val agreement = agreement ?: return
    // A missing customer name shows as "customer" in the signer list.
    val customerName = agreement.optJSONObject("customer")?.str("name") ?: "customer"
    val guarantor = agreement.optJSONObject("guarantor")
    val shopName = session.shopName ?: session.name ?: "you"

    // The guarantor is listed only when the agreement has a guarantor object, so which indexes
    // this list rather than fixed positions.
    val roles = buildList {
      add("customer" to "Customer (${customerName})")
      if (guarantor != null) add("guarantor" to "Guarantor (${guarantor.str("name") ?: "guarantor"})")
      add("shop" to "Shopkeeper (${shopName})")
    }
    MaterialAlertDialogBuilder(this)
      .setTitle("Who is signing?")
      .setItems(roles.map { it.second }.toTypedArray()) { _, which ->
        val (role, label) = roles[which]
        // Set before launching so the result callback knows which signature field to patch.
        signing = role
        // Labels follow "Role (name)": for "Shopkeeper (X)" the sheet title uses "Shopkeeper" and
        // the signer is "X".
        val who = label.substringBefore(" (")
        signLauncher.launch(
          SignActivity.Contract.Input(
            title = "$who's signature",
            signer = label.substringAfter("(").removeSuffix(")"),
            // One cache file per role.
            file = File(cacheDir, "sign_$role.png")
          )
        )
      }
      .show()
  }
}
