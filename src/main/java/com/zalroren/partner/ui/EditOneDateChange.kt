/*
 * Writes the picked date into the shared reference and updates nothing else.
 */
package com.zalroren.partner.ui

import kotlin.jvm.internal.Ref

internal class EditOneDateChange(private val date: Ref.ObjectRef<String?>) : (String) -> Unit {
    override fun invoke(picked: String) {
        date.element = picked
    }
}
