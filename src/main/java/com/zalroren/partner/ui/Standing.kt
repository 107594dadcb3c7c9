/*
 * Reduces a device's JSON record to one Standing, which supplies the chip label, colours and list
 * order. of() reads the state, loan status, arrears and next due date through str, num and
 * daysUntil, then tests them in a fixed order. A device that matches several cases gets the
 * earliest one, so a locked phone that is also overdue shows as LOCKED.
 */
package com.zalroren.partner.ui

import androidx.annotation.ColorRes
import com.zalroren.partner.R
import org.json.JSONObject

/**
 * Where a financed phone's loan stands. Declaration order is the work-list order (most urgent
 * first); screens sort by [ordinal]. [tone] and [wash] are colour resources.
 */
enum class Standing(val label: String, @ColorRes val tone: Int, @ColorRes val wash: Int) {
    LOCKED("Locked", R.color.locked, R.color.locked_wash),
    LATE("Overdue", R.color.late, R.color.late_wash),
    DUE("Due soon", R.color.due, R.color.due_wash),
    SETUP("Not set up", R.color.setup, R.color.setup_wash),
    OK("On track", R.color.ok, R.color.ok_wash),
    CLOSED("Closed", R.color.muted, R.color.setup_wash);

    companion object {
        /** An EMI due within this many days counts as due soon. */
        private const val SOON_DAYS = 3
        private val REMOVED = setOf("released", "repossessed", "written_off")

        /**
         * First match wins: locked phone; removed phone or finished loan; money past due; not yet
         * enrolled; next EMI within [SOON_DAYS]; otherwise on track.
         */
        fun of(device: JSONObject): Standing {
            val state = device.str("state")
            // Either spelling of the key is accepted, and a blank value counts as missing.
            val loan = device.str("loanStatus") ?: device.str("loan_status")
            return when {
                state == "locked" -> LOCKED
                state in REMOVED || loan == "completed" || loan == "closed" -> CLOSED
                device.num("daysPastDue") > 0 || device.num("overdueAmount") > 0 -> LATE
                state == "pending_enrolment" -> SETUP
                // Trace: a due date two days ahead gives 2, which is inside 0..3, so the result is
                // DUE. A missing or unreadable date gives null, which no range contains, so it
                // falls through to OK, as does any date already past.
                daysUntil(device.str("nextDueDate")) in 0..SOON_DAYS -> DUE
                else -> OK
            }
        }
    }
}
