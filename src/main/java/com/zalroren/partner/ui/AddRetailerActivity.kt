/*
 * Builds a static form of outlined text fields and records each field under the body key it will
 * be sent with. Save trims every field and checks the shop name and mobile on the device. It then
 * posts only the non-blank values and closes the screen when the server accepts them. Nothing is
 * fetched, so load does nothing.
 */
package com.zalroren.partner.ui

import android.content.res.ColorStateList
import android.text.InputFilter
import android.text.InputType
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.partner.R
import org.json.JSONObject

/** Adds a shop: its name, owner, city, sign-in mobile and starting keys. */
class AddRetailerActivity : Screen() {

    /**
     * Keys here are the exact JSON names save sends, so adding a field means choosing its server
     * key.
     */
    private val fields = mutableMapOf<String, TextInputEditText>()

    override fun build() {
        setTitle("Add a retailer", "They sign in with this mobile number")
        // Nothing to load, so there is nothing to pull for.
        swipe.isEnabled = false
        // Fields are added in order into one vertical box, which is then shown with the Add button
        // pinned below.
        val b = vbox(this)
        field(b, "shopName", "Shop name", InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(b, "ownerName", "Owner's name", InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(b, "city", "City", InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        field(b, "phone", "Mobile number", InputType.TYPE_CLASS_PHONE, 10)
        // A blank username is made from the shop name by the server.
        field(b, "username", "Username (optional)")
        // The five-digit length limit keeps the value at most 99999, so the toInt in save cannot
        // overflow.
        field(b, "keys", "Starting keys", InputType.TYPE_CLASS_NUMBER, 5)
        show(b)
        pinFooter(button(this, "Add retailer", ButtonStyle.PRIMARY, R.drawable.ic_add) { save() })
    }

    /**
     * There is no server data behind this form.
     */
    override fun load() = Unit

    private fun save() {
        // An edit with null text counts as "", so blank checks and the body filter treat it like
        // an empty field.
        val value = fields.mapValues { it.value.text?.toString()?.trim().orEmpty() }
        if (value["shopName"].isNullOrBlank()) {
            say("Shop name can't be empty")
            return
        }
        // The number must be exactly ten digits starting with 6 to 9: "9876543210" passes, while
        // "5876543210" and "98765 43210" fail.
        if (!Regex("^[6-9]\\d{9}$").matches(value["phone"].orEmpty())) {
            say("Enter a valid mobile number")
            return
        }
        safely {
            val body = JSONObject()
            // Blank optional fields are left out; keys go as a number.
            value.forEach { (k, v) -> if (v.isNotBlank()) body.put(k, if (k == "keys") v.toInt() else v) }
            // This only runs once the checks above pass. Leaving the screen happens only after the
            // post returns without throwing.
            val res = api.post("/api/retailer/retailers", body)
            say(res.optString("message", "Retailer added"))
            finish()
        }
    }

    /**
     * The input type defaults to plain text, and a length limit is applied only when maxLen is
     * given.
     */
    private fun field(parent: LinearLayout, key: String, hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT, maxLen: Int? = null) {
        val til = TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle)
        val edit = TextInputEditText(til.context).apply {
            // Flags without an input class fall back to plain text.
            this.inputType = if ((inputType and InputType.TYPE_MASK_CLASS) == 0) inputType or InputType.TYPE_CLASS_TEXT else inputType
            textSize = 16f
            if (maxLen != null) filters = arrayOf(InputFilter.LengthFilter(maxLen))
        }
        fields[key] = edit
        til.hint = hint
        til.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        til.boxBackgroundColor = col(this, R.color.surface)
        til.setBoxStrokeColorStateList(ColorStateList.valueOf(col(this, R.color.ink)))
        // All four corners get the same 12dp radius.
        til.setBoxCornerRadii(dp(this, 12).toFloat(), dp(this, 12).toFloat(), dp(this, 12).toFloat(), dp(this, 12).toFloat())
        til.addView(edit)
        // Each field sits 10 pixels below the previous one, as margins sets it for this screen.
        parent.addView(til.margins(top = 10))
    }
}
