/*
 * Builds an editable form from one customer record fetched from the server, sends every edited
 * field back in one PATCH, and uploads KYC photos one at a time. Each field() call stores its
 * input box in fields under the server key, and save() later reads that map, so every field must
 * be built before a save. Each docRow() stores its status label in docStatus and records the
 * chosen document type in pendingDocType just before opening the picker, and the picker callback
 * reads and clears that type. Deleting the customer happens only after the confirmation dialog's
 * Delete button is pressed.
 */
package com.zalroren.partner.ui

import android.content.res.ColorStateList
import android.text.InputFilter
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.partner.R
import org.json.JSONObject

/** Edit customer details and upload/replace KYC photos. */
class EditCustomerActivity : Screen() {

    /**
     * Throws on first use if the launching intent carries no "id" extra.
     */
    internal val customerId by lazy { intent.getStringExtra("id")!! }
    private val fields = mutableMapOf<String, TextInputEditText>()
    internal val docStatus = mutableMapOf<String, TextView>()
    private var pendingDocType: String? = null

    /**
     * The callback is told only the picked URI, so the document type comes from pendingDocType,
     * which the row's button set just before launching the picker.
     */
    private val pickDoc = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val type = pendingDocType
        // Cleared before the null checks, so a cancelled pick leaves no stale type for the next
        // result.
        pendingDocType = null
        if (uri == null || type == null) return@registerForActivityResult
        safely {
            // Reads the whole image into memory, and gives null when the resolver returns no
            // stream.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes == null) {
                say("Couldn't read that image")
                return@safely
            }
            docStatus[type]?.text = "Uploading…"
            // The type goes into both the query string and the file name, so a "pan" pick is sent
            // as pan.jpg with type=pan.
            api.upload("/api/retailer/customers/$customerId/document?type=$type", "image", bytes, "image/jpeg", "$type.jpg")
            // Reached only if upload returns normally; if it throws, the label keeps showing
            // "Uploading…".
            docStatus[type]?.text = "Uploaded ✓"
            say("Photo saved")
        }
    }

    override fun load() {
        safely {
            setTitle("Edit details", "Update KYC and contact")
            // A response with no "customer" object falls back to an empty one, so the form is
            // built with blank fields.
            val c = api.getData("/api/retailer/customers/$customerId").optJSONObject("customer") ?: JSONObject()
            val b = vbox(this)

            section(b, "Contact")
            field(b, "name", "Full name", c.str("name"), InputType.TYPE_TEXT_FLAG_CAP_WORDS)
            field(b, "guardian_name", "Father's / guardian's name", c.str("guardian_name"), InputType.TYPE_TEXT_FLAG_CAP_WORDS)
            field(b, "phone", "Mobile number", c.str("phone"), InputType.TYPE_CLASS_PHONE)
            field(b, "alternate_phone", "Other mobile (optional)", c.str("alternate_phone"), InputType.TYPE_CLASS_PHONE)
            field(b, "email", "Email (optional)", c.str("email"), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

            section(b, "Address")
            field(b, "address", "Address", c.str("address"), InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            field(b, "village", "Village / area", c.str("village"))
            field(b, "district", "District", c.str("district"))
            field(b, "state", "State", c.str("state"))
            field(b, "pincode", "PIN code", c.str("pincode"), InputType.TYPE_CLASS_NUMBER, 6)

            section(b, "Work & income")
            field(b, "occupation", "Occupation", c.str("occupation"))
            // Strips decimals for display: "2500.75" becomes 2500.0, then 2500, then "2500". A
            // value that doesn't parse gives null and a blank box.
            field(b, "monthly_income", "Monthly income (₹)", c.str("monthly_income")?.toDoubleOrNull()?.toInt()?.toString(), InputType.TYPE_CLASS_NUMBER)

            section(b, "KYC numbers")
            field(b, "adhar_card_number", "Aadhaar number", c.str("adhar_card_number"), InputType.TYPE_CLASS_NUMBER, 12)
            field(b, "pan_card_number", "PAN number", c.str("pan_card_number"), InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 10)
            field(b, "bank_account_number", "Bank account number", c.str("bank_account_number"), InputType.TYPE_CLASS_NUMBER)

            section(b, "KYC photos")
            docRow(b, "photo", "Customer photo", c.str("photo_url"))
            docRow(b, "aadhaar_front", "Aadhaar front", c.str("adhar_front_image"))
            docRow(b, "aadhaar_back", "Aadhaar back", c.str("adhar_back_image"))
            docRow(b, "pan", "PAN card", c.str("pan_card_image"))
            docRow(b, "bank", "Bank passbook", c.str("bank_account_image"))

            section(b, "Danger zone")
            b.addView(button(this, "Delete this customer", ButtonStyle.DANGER) { confirmDeleteCustomer() }.margins(4))

            show(b)

            // Save button goes in the footer.
            footer.removeAllViews()
            footer.addView(button(this, "Save changes", ButtonStyle.PRIMARY) { save() })
        }
    }

    internal fun save() {
        safely {
            val name = fields["name"]?.text?.toString()?.trim()
            val phone = fields["phone"]?.text?.toString()?.trim()
            if (name.isNullOrBlank()) {
                say("Name can't be empty")
                return@safely
            }
            // Counts digits only, so "+91 98765 43210" (12 digits) passes and "98765-4321" (9
            // digits) is rejected.
            if (phone.isNullOrBlank() || phone.filter { it.isDigit() }.length < 10) {
                say("Enter a valid mobile number")
                return@safely
            }

            val body = JSONObject()
            // Sends every registered field, using its key as the JSON name, with empty boxes sent
            // as "" rather than left out.
            fields.forEach { (k, v) -> body.put(k, v.text?.toString()?.trim() ?: "") }
            api.patch("/api/retailer/customers/$customerId", body)
            say("Details saved")
            finish()
        }
    }

    private fun section(parent: LinearLayout, title: String) {
        parent.addView(text(this, title, TextStyle.SECTION).margins(14, 8))
    }

    private fun docRow(parent: LinearLayout, type: String, label: String, existing: String?) {
        val row = hbox(this).apply { setPadding(0, dp(this@EditCustomerActivity, 10), 0, dp(this@EditCustomerActivity, 10)) }
        val labels = vbox(row.context)
        labels.addView(text(labels.context, label, TextStyle.STRONG))
        val status = text(labels.context, if (!existing.isNullOrBlank()) "On file" else "Not on file", TextStyle.MUTED)
        // Keyed by document type so the picker callback can update this row's label after an
        // upload.
        docStatus[type] = status
        labels.addView(status)
        row.addView(weight(labels, 1f))
        // The label reads "Change" when a value is already on file, but both labels run the same
        // pick-and-upload flow.
        row.addView(button(row.context, if (!existing.isNullOrBlank()) "Change" else "Upload", ButtonStyle.OUTLINE) {
            pendingDocType = type
            pickDoc.launch("image/*")
        })
        parent.addView(row)
    }

    private fun field(parent: LinearLayout, key: String, hint: String, init: String?, inputType: Int = InputType.TYPE_CLASS_TEXT, maxLen: Int? = null) {
        val til = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle)
        val edit = TextInputEditText(til.context).apply {
            // Flags without an input class fall back to plain text.
            this.inputType = if ((inputType and InputType.TYPE_MASK_CLASS) == 0) inputType or InputType.TYPE_CLASS_TEXT else inputType
            textSize = 16f
            // Stops input at maxLen characters, for example six for the PIN code.
            if (maxLen != null) filters = arrayOf(InputFilter.LengthFilter(maxLen))
            setText(init.orEmpty())
        }
        // A repeated key replaces the earlier box, so save() reads only the most recently built
        // one.
        fields[key] = edit
        til.hint = hint
        til.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        til.boxBackgroundColor = col(this, R.color.surface)
        til.setBoxStrokeColorStateList(ColorStateList.valueOf(col(this, R.color.ink)))
        til.setBoxCornerRadii(dp(this, 12).toFloat(), dp(this, 12).toFloat(), dp(this, 12).toFloat(), dp(this, 12).toFloat())
        til.addView(edit)
        parent.addView(til.margins(top = 10))
    }

    internal fun confirmDeleteCustomer() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Delete this customer?")
            .setMessage("This removes the customer and every phone financed to them. Financed phones are retired — the Acme app gives up control of them. This can't be undone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                safely {
                    // Runs only from the positive button; Cancel passes a null listener and just
                    // closes the dialog.
                    api.delete("/api/retailer/customers/$customerId")
                    say("Customer deleted")
                    finish()
                }
            }
            .show()
    }
}
