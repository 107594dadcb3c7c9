/*
 * Forwards the whole current text to onChange after each edit, passing an empty string for a null
 * Editable; the two other callbacks do nothing.
 */
package com.zalroren.partner.ui

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        onChange(s?.toString() ?: "")
    }
}
