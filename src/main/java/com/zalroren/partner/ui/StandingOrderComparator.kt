/*
 * Orders records by the declaration order of the Standing each one maps to.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

class StandingOrderComparator : Comparator<JSONObject> {
    override fun compare(x: JSONObject, y: JSONObject): Int = Standing.of(x).ordinal.compareTo(Standing.of(y).ordinal)
}
