/*
 * Posts the refresh token to the logout endpoint, then clears curtainShown and goes to login;
 * runCatching swallows any failure of the request, so those steps still run.
 */
package com.zalroren.partner.ui

import org.json.JSONObject

suspend fun MainActivity.logout(refresh: String?) {
    runCatching {
        api.post("/api/retailer/logout", JSONObject().put("refresh_token", refresh))
    }
    MainActivity.curtainShown = false
    toLogin()
}
