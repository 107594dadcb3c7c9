/*
 * Orders records by "outstanding", largest first, because y is compared to x.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

class OutstandingDescending : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int =
        num(y, "outstanding").compareTo(num(x, "outstanding"))
}
