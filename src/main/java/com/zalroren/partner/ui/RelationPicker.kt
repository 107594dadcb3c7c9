/*
 * Turns an EditText into a fixed-choice field: focus and cursor are switched off so a tap reaches
 * the click listener, and the entry chosen in the list dialog replaces the field's text.
 */
package com.zalroren.partner.ui

import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The relations a guarantor can have to the customer. */
private val relations = arrayOf("Father", "Mother", "Husband", "Wife", "Brother", "Sister", "Son", "Daughter", "Uncle", "Friend", "Other")

/** Turns the field into a picker: a tap offers [relations] instead of the keyboard. */
fun EditText.asRelationPicker(title: String) {
    isFocusable = false
    isCursorVisible = false
    setOnClickListener {
        MaterialAlertDialogBuilder(context).setTitle(title)
            .setItems(relations) { _, which -> setText(relations[which]) }
            .show()
    }
}
