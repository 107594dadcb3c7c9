/*
 * Keeps the wrapped comparator's order and, only on a tie, puts the record with more days past due
 * first.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

class ThenByDaysPastDue(private val previous: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int {
        val primary = previous.compare(x, y)
        if (primary != 0) return primary
        return num(y, "daysPastDue").compareTo(num(x, "daysPastDue"))
    }
}
