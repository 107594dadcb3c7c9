package com.zalroren.partner.ui

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText

/** Late-fee choice: "other" reveals the custom field, a preset fills the late-fee field and requotes. */
internal class PlanStepLateFeeListener(
  private val custom: LinearLayout,
  private val activity: FinanceActivity,
) : (String) -> Unit {
  override fun invoke(choice: String) {
    // Any value other than "other" must parse as an Int, or toInt throws.
    if (choice == "other") { custom.visibility = View.VISIBLE } else {
      // Keeps the stored fee, the values map and the visible field in step before requoting.
      custom.visibility = View.GONE; activity.lateFee = choice.toInt(); activity.values["lateFee"] = choice
      (activity.fields["lateFee"] as TextInputEditText?)?.setText(choice); activity.requote()
    }
  }
}
