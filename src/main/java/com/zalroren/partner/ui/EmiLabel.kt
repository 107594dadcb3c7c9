/*
 * Builds the label for instalment row i from its instalment_no and a date that activity.monthly
 * derives from the first date and i.
 */
package com.zalroren.partner.ui

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class EmiLabel(
    private val rows: List<JSONObject>,
    private val activity: LoanActivity,
    private val first: Ref.ObjectRef<String?>,
) : (Int) -> CharSequence {
    /**
     * first.element is read on every call, so labels follow later changes to the first date.
     */
    override fun invoke(i: Int): CharSequence =
        "EMI ${rows[i].optInt("instalment_no")}: ${shortDate(activity.monthly(first.element, i))}"
}
