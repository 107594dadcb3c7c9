/*
 * Date-picker callback: stores the picked date in the shared value reference, relabels the button
 * with the label and a short form of the date, then calls onChange.
 */
package com.zalroren.partner.ui

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class DateButtonChange(
    private val value: Ref.ObjectRef<String?>,
    private val b: Ref.ObjectRef<MaterialButton?>,
    private val label: String,
    private val onChange: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(date: String) {
        // The value is set before onChange runs, so a listener that reads the shared reference
        // sees the new date.
        value.element = date
        (b.element ?: throw UninitializedPropertyAccessException("lateinit property b has not been initialized"))
            .text = "$label: ${shortDate(date)}"
        onChange(date)
    }
}
