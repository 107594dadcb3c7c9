/*
 * Orders records by "name" ignoring case; compareValues puts a null name before any non-null one.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

class CustomerNameComparator : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int {
        val a = str(x, "name")?.lowercase()
        val b = str(y, "name")?.lowercase()
        return compareValues(a, b)
    }
}
