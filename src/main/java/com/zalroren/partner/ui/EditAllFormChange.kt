/*
 * When a new first date is picked, stores it in the shared first reference and rebuilds the
 * preview for all rows.
 */
package com.zalroren.partner.ui

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class EditAllFormChange(
    private val first: Ref.ObjectRef<String?>,
    private val preview: TextView,
    private val rows: List<JSONObject>,
    private val activity: LoanActivity,
) : (String) -> Unit {
    override fun invoke(date: String) {
        first.element = date
        // first is updated before this call, so the refresh gets the new date through the shared
        // reference.
        editAllRefresh(preview, rows, activity, first)
    }
}
