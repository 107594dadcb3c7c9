/*
 * Builds a customer profile screen from one API response: load fetches the record, then assembles
 * header, phones, documents, agreements, details and optional references sheets and hands them to
 * show in a fixed order. The customer object feeds the header, details and photo list. The devices
 * array is read twice, once for loan rows and once for agreement rows. Document photos download in
 * coroutines after the layout is built, filling their image views as each arrives, and a tap then
 * opens showFull with the decoded bitmap.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.partner.R
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Customer profile loaded from /api/retailer/customers/{id}: call and WhatsApp
 * shortcuts, the phones financed, document photos, finance agreements, the KYC
 * details and references. Identity numbers are shown masked.
 */
class CustomerActivity : Screen() {

    /**
     * The id extra is required: the !! throws on first access, which happens at the top of load,
     * if the launching intent lacks it.
     */
    private val customerId by lazy { intent.getStringExtra("id")!! }

    override fun load() = safely {
        val d = api.getData("/api/retailer/customers/$customerId")
        // A missing customer object becomes an empty JSONObject, so the lookups below find no keys
        // and the sheets fall back to their placeholder texts.
        val c = d.optJSONObject("customer") ?: JSONObject()

        val phone = c.str("phone")
        val name = c.str("name")
        setTitle(name ?: "Customer", phone)
        // The edit action reuses the same customerId, so the edit screen opens on this record.
        setAction(R.drawable.ic_more, "Edit details") {
            startActivity(Intent(this, EditCustomerActivity::class.java).putExtra("id", customerId)) }

        val header = sheet(this, 16)
        header.addView(hbox(header.context).apply {
            addView(avatar(name, c.str("photo_url"), 64).margins(end = 14).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = dp(64); height = dp(64) }
            })
            addView(vbox(context).apply {
                addView(text(context, name ?: "Customer", TextStyle.SECTION))
                // A missing status reads as "pending". Any value other than "verified" gets the
                // due colours and its raw text, for example "rejected" shows "KYC rejected".
                val kyc = c.str("kyc_status") ?: "pending"
                addView(chip(context, if (kyc == "verified") "KYC verified" else "KYC $kyc",
                    if (kyc == "verified") R.color.ok else R.color.due,
                    if (kyc == "verified") R.color.ok_wash else R.color.due_wash).wrap().margins(top = 6))
            }.weight(1f))
        })
        // The Call and WhatsApp row is added only when a phone number exists.
        if (phone != null) header.addView(hbox(header.context).apply {
            addView(button(context, "Call", ButtonStyle.OUTLINE, R.drawable.ic_call) {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }.weight(1f).margins(end = 8))
            addView(button(context, "WhatsApp", ButtonStyle.OUTLINE, R.drawable.ic_whatsapp) {
                // Only digits are kept, and a bare 10-digit number gets the 91 prefix: "98765
                // 43210" becomes "9876543210", then "919876543210". A number already carrying the
                // prefix, such as "+91 98765 43210", keeps its 12 digits unchanged.
                val wa = phone.filter { ch -> ch.isDigit() }.let { if (it.length == 10) "91$it" else it }
                // runCatching absorbs a failed launch, for example when no app handles the link,
                // so the tap does nothing instead of crashing.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$wa"))) }
            }.weight(1f))
        }.margins(top = 14))

        val profile = sheet(this, 16)
        profile.setPadding(dp(16), dp(4), dp(16), dp(4))
        kv(profile, "Father / guardian", c.str("guardian_name"))
        kv(profile, "Mobile", phone)
        kv(profile, "Other mobile", c.str("alternate_phone"))
        kv(profile, "Email", c.str("email"))
        kv(profile, "Address", c.str("address"))
        kv(profile, "Work", c.str("occupation"))
        // An income that does not parse as a number is passed on as null, the same as a missing
        // one.
        kv(profile, "Monthly income", c.str("monthly_income")?.toDoubleOrNull()?.let { rupees(it) })
        kv(profile, "Aadhaar", mask(c.str("adhar_card_number")))
        kv(profile, "PAN", mask(c.str("pan_card_number")))
        // The placeholder appears only when none of the kv calls above added a child view.
        if (profile.childCount == 0) profile.addView(text(profile.context, "No details on file.", TextStyle.MUTED).apply {
            setPadding(0, dp(12), 0, dp(12)) })

        // Phones this customer has financed
        val devSheet = sheet(this, 8)
        val devices = d.optJSONArray("devices")
        if (devices == null || devices.length() == 0) {
            devSheet.addView(text(devSheet.context, "No phones financed.", TextStyle.MUTED).apply {
                setPadding(dp(8), dp(12), dp(8), dp(12)) })
        } else {
            for (i in 0 until devices.length()) {
                val dv = devices.getJSONObject(i)
                // Dividers go between rows, never before the first one.
                if (i > 0) devSheet.addView(divider(devSheet.context))
                val locked = dv.str("state") == "locked"
                val dueDays = dv.num("days_past_due")
                devSheet.addView(row(devSheet.context,
                    listOfNotNull(dv.str("brand"), dv.str("model")).joinToString(" ").ifBlank { "Phone" },
                    "EMI ${rupees(dv.num("emi_amount"))}, ${rupees(dv.num("outstanding_principal"))} left",
                    R.drawable.ic_phone,
                    when {
                        // The first match wins: locked beats late, and late beats completed. A
                        // locked phone 5 days past due shows only LOCKED, and a phone matching
                        // none of these gets no chip.
                        locked -> chip(devSheet.context, Standing.LOCKED)
                        dueDays > 0 -> chip(devSheet.context, Standing.LATE)
                        dv.str("loan_status") == "completed" -> chip(devSheet.context, Standing.CLOSED)
                        else -> null
                    }) {
                    startActivity(Intent(this, LoanActivity::class.java).putExtra("id", dv.getString("id")))
                })
            }
        }

        val refs = d.optJSONArray("references")
        // The references sheet exists only for a non-empty array. Otherwise it is null and its
        // section is skipped further down.
        val refsSheet = if (refs != null && refs.length() > 0) sheet(this, 16).also { rs ->
            rs.setPadding(dp(16), dp(4), dp(16), dp(4))
            for (i in 0 until refs.length()) {
                val r = refs.getJSONObject(i)
                // The first letter is capitalised, so "father" becomes "Father". A missing
                // relation reads "Reference".
                val rel = r.str("relation")?.replaceFirstChar { ch -> ch.uppercase() } ?: "Reference"
                // A verified flag of 1 gives a label like "Father (verified)". The name and phone
                // are joined on separate lines, and whichever is missing is dropped.
                kv(rs, "$rel${if (r.optInt("verified") == 1) " (verified)" else ""}",
                    listOfNotNull(r.str("name"), r.str("phone")).joinToString("\n"))
            }
        } else null

        // Document photos on file, as (label, url) pairs
        val imageKeys = listOf("photo_url" to "Selfie", "adhar_front_image" to "Aadhaar front",
            "adhar_back_image" to "Aadhaar back", "pan_card_image" to "PAN")
        // Keeps the order of imageKeys and drops any key without a URL. photo_url is also the
        // avatar source above.
        val images = imageKeys.mapNotNull { (k, label) -> c.str(k)?.let { url -> label to url } }

        // Images appear as each download completes (not blocking the screen)
        val grid = sheet(this, 12)
        if (images.isEmpty()) grid.addView(text(grid.context, "No document photos on file.", TextStyle.MUTED)
            .apply { setPadding(dp(4), dp(8), dp(4), dp(8)) })
        else grid.addView(hbox(grid.context).apply {
            // All photos sit in one horizontal row with weight 1 each, so they split the width
            // equally.
            for ((label, url) in images) {
                addView(vbox(context).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    val iv = ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = rounded(context, col(R.color.paper), 12)
                        clipToOutline = true
                        layoutParams = LinearLayout.LayoutParams(dp(72), dp(72))
                        contentDescription = label
                    }
                    addView(iv)
                    addView(text(context, label, TextStyle.SMALL).apply { gravity = Gravity.CENTER }.margins(top = 4))
                    // The download runs in lifecycleScope, tied to this activity. Null bytes or
                    // undecodable data end the coroutine, leaving the tile blank and without a
                    // click listener.
                    lifecycleScope.launch {
                        val bytes = api.bytes(url) ?: return@launch
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                        iv.setImageBitmap(bmp)
                        // The click listener is set only after decoding succeeds, so showFull
                        // always receives a bitmap.
                        iv.setOnClickListener { showFull(label, bmp) }
                    }
                }.weight(1f))
            }
        })

        // Finance agreements, one per financed phone
        val agreements = d.optJSONArray("devices")
        val agreementSheet = sheet(this, 8)
        if (agreements == null || agreements.length() == 0) {
            agreementSheet.addView(text(agreementSheet.context, "No agreements yet.", TextStyle.MUTED).apply {
                setPadding(dp(8), dp(12), dp(8), dp(12)) })
        } else {
            for (i in 0 until agreements.length()) {
                val dv = agreements.getJSONObject(i)
                if (i > 0) agreementSheet.addView(divider(agreementSheet.context))
                val phoneName = listOfNotNull(dv.str("brand"), dv.str("model")).joinToString(" ").ifBlank { "Phone" }
                // The agreement number is used when present, otherwise the phone name, for example
                // "Agreement for Phone" when brand and model are both absent.
                val title = dv.str("agreement_no")?.let { "Agreement $it" } ?: "Agreement for $phoneName"
                agreementSheet.addView(row(agreementSheet.context, title, "$phoneName. Read, print or save as PDF",
                    R.drawable.ic_list) {
                    AgreementActivity.open(this, dv.getString("id"))
                })
            }
        }

        // The sections appear in this order. References are not passed here.
        show(header, sectionTitle("Phones"), devSheet,
            sectionTitle("Documents"), grid,
            sectionTitle("Finance agreements"), agreementSheet,
            sectionTitle("Details"), profile)
        // Added straight to body after show, so references come last and only when refsSheet was
        // built.
        refsSheet?.let {
            body.addView(sectionTitle("References"))
            body.addView(it)
        }
    }

    /**
     * Shows the bitmap already decoded for the thumbnail, so no second download happens.
     * adjustViewBounds keeps the image's aspect ratio inside the dialog.
     */
    private fun showFull(title: String, bmp: Bitmap) {
        val iv = ImageView(this).apply {
            setImageBitmap(bmp); adjustViewBounds = true
            setPadding(dp(12), dp(8), dp(12), 0) }
        MaterialAlertDialogBuilder(this).setTitle(title).setView(iv)
            .setPositiveButton("Close", null).show()
    }

    /** Show identity numbers masked: last four visible. */
    private fun mask(id: String?): String? {
        // Spaces are stripped first. Null or blank input returns null.
        val v = id?.replace(" ", "")?.takeIf { it.isNotBlank() } ?: return null
        // "ABCDE1234F" has 10 characters, so it becomes six bullets plus "234F". Values of four
        // characters or fewer come back unmasked.
        return if (v.length > 4) "•".repeat(v.length - 4) + v.takeLast(4) else v
    }
}
