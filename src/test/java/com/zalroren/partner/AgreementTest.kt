/*
 * Checks the agreement screen for one stored handset: what it shows, editing its details, adding a
 * customer signature, printing, and a refused Aadhaar number. Each test signs in the shop, opens
 * the screen for "d-1" and drives it with the shared click and type helpers. Results are read back
 * from two places: the backend's stored agreement and the HTML handed to the screen's WebView.
 */
package com.zalroren.partner

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.zalroren.partner.stubs.agreement
import com.zalroren.partner.ui.AgreementActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class AgreementTest : AppTest() {
    /**
     * Built afresh from the backend on every call, so an assertion made after a save sees the
     * stored values rather than an earlier copy.
     */
    private fun d1(): JSONObject = backend.agreement(backend.devices.first { it.getString("id") == "d-1" })

    private fun openD1(): AgreementActivity { signIn("9876500001"); return open(AgreementActivity::class.java, "id" to "d-1") }

    /** The HTML the agreement's WebView was given. */
    private fun AgreementActivity.html(): String {
        // A depth-first search of the view tree that returns the first WebView found, or null when
        // a subtree holds none.
        fun web(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { web(g.getChildAt(it)) } }
        // The !! throws when the screen has no WebView; the shadow keeps the last HTML passed to
        // loadDataWithBaseURL.
        return shadowOf(web(window.decorView)!!).lastLoadDataWithBaseURL.data
    }

    @Test fun showsTheSavedAgreement() {
        val a = openD1()
        assertTrue(waitFor { a.shown().contains(d1().getString("agreement_no")) })
        listOf("Sunil Patil", "Anil Patil", "356789104512345", "₹ 1,400", "Mahesh Kale").forEach { assertTrue(it, a.html().contains(it)) }
    }

    @Test fun editsTheDetails() {
        val a = openD1()
        a.click("Edit")
        // Held here so the positive button is pressed on the edit dialog even after the relation
        // clicks change which dialog is the latest.
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        a.type("Witness mobile", "9822000111"); a.type("Phone colour", "Black")
        a.click("brother")
        a.click("Father")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { a.shown().contains("Agreement updated") })
        assertEquals("Father", d1().getJSONObject("guarantor").getString("relation"))
        assertEquals("Black", d1().getJSONObject("mobile").getString("colour"))
        assertTrue(a.html().contains("9822000111"))
    }

    @Test fun signsAsTheCustomer() {
        val a = openD1()
        a.click("Sign")
        a.click("Customer (Sunil Patil)")
        // The request names a file to write; two bytes are written there and the same path is sent
        // back as the "file" extra.
        a.answer { Intent().putExtra("file", File(it.getStringExtra("file")!!).apply { writeBytes(byteArrayOf(1, 2)) }.path) }
        assertTrue(waitFor { a.shown().contains("Signature added") })
        val url = d1().getJSONObject("signatures").getString("customer")
        // The signature is kept as a URL on the backend, and that URL must also appear in the
        // rendered HTML.
        assertTrue(url.startsWith(backend.base) && a.html().contains(url))
    }

    @Test fun printsTheAgreement() {
        val a = openD1()
        a.click("Print / Save PDF")
        // The job reached the host's PrintManager, which has no print service under Robolectric.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
    }

    @Test fun aWrongAadhaarIsRefusedBeforeAnyRequest() {
        val a = openD1()
        a.click("Edit")
        a.type("Customer's Aadhaar number (12 digits)", "12345")
        a.click("Save")
        assertTrue(a.shown().contains("The Aadhaar number must be 12 digits"))
        // The stored number is unchanged, so the five-digit entry never reached the backend.
        assertEquals("234567890123", d1().getJSONObject("customer").getString("aadhaar"))
    }
}
