/*
 * Orders JSON records by their alert count, largest first, because y's count is compared to x's.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

class AlertCountDescending : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int =
        MainActivity.alertsFor(y).size.compareTo(MainActivity.alertsFor(x).size)
}
