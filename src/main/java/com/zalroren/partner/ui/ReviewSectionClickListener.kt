package com.zalroren.partner.ui

import android.view.View
import com.zalroren.partner.ui.FinanceActivity.Step

/** Jumps from the review back to the given step of the form. */
internal class ReviewSectionClickListener(
  private val activity: FinanceActivity,
  private val to: Step,
) : (View) -> Unit {
  /**
   * The step is set before render, so the form redraws at the chosen step.
   */
  override fun invoke(v: View) { activity.step = to; activity.render() }
}
