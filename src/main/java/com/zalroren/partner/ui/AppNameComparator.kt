/*
 * Sorts JSON objects by their "name" field, ignoring case; a null object throws, and a null name
 * from str sorts before every other.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

class AppNameComparator : Comparator<JSONObject?> {
    override fun compare(a: JSONObject?, b: JSONObject?): Int {
        val na = str(a!!, "name")?.lowercase()
        val nb = str(b!!, "name")?.lowercase()
        return compareValues(na, nb)
    }
}
