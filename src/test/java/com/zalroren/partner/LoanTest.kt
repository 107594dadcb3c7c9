/*
 * Exercises the loan screen of one handset per test: payments, EMI date changes, phone commands,
 * the map, setup and deletion. loan() signs in the shop and opens the screen on a tab, waiting for
 * the loan summary. dev() and due() read the backend record back. Commands to the phone finish
 * through polls, so until() moves the looper clock one second a round while it waits for the
 * result text. pick() drives the date picker dialog that sits over a form.
 */
package com.zalroren.partner

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.zalroren.partner.stubs.id
import com.zalroren.partner.ui.AgreementActivity
import com.zalroren.partner.ui.LoanActivity
import com.zalroren.partner.ui.MapActivity
import com.zalroren.partner.ui.SetupActivity
import com.zalroren.partner.ui.shortDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoanTest : AppTest() {
    private fun loan(id: String, tab: Int = 0): LoanActivity {
        signIn("9876500001")
        // tab is an Int, which open passes on as an Int extra.
        return open(LoanActivity::class.java, "id" to id, "tab" to tab).also { a -> waitFor { a.find("Left to pay") != null } }
    }
    private fun dev(id: String) = backend.devices.first { it.id == id }
    private fun due(id: String, i: Int) = dev(id).getJSONArray("schedule").getString(i)

    /** Runs the clock on (command polls) until [text] shows. */
    private fun Activity.until(text: String) = assertTrue(shown(), waitFor { later(1); text in shown() })

    /** Picks [iso] in the open date picker; the form under it is the latest dialog again. */
    private fun pick(iso: String) {
        val p = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Splits "2030-01-15" into 2030, 1 and 15.
        val (y, m, d) = iso.split("-").map(String::toInt)
        // The picker counts months from 0, so January is 0.
        p.updateDate(y, m - 1, d)
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Makes the still-showing form the latest dialog again, so click and type look in it
        // rather than in the closed picker.
        ShadowDialog.setLatestDialog(shadowOf(ShadowDialog.getShownDialogs().last { it.isShowing }))
    }

    /** The page MapActivity loads for [i]; a page loaded as a data: URL ends at its first '#'. */
    private fun map(i: Intent): String {
        val a = Robolectric.buildActivity(MapActivity::class.java, i).setup().get()
        // The WebView is the first child of the content view's first child; the casts fail if the
        // layout differs.
        val web = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // A page loaded as a plain data URL loses everything after its first '#', so the text is
        // cut there to match.
        return shadowOf(web).run { lastLoadDataWithBaseURL?.data ?: lastLoadData.data.substringBefore('#') }
    }

    @Test fun safetyTabShowsTamperFlagsAndAlerts() {
        // Tab 3 is the safety tab.
        val s = loan("d-6", 3).shown()
        listOf("Galaxy M14", "On track", "Can be wiped over fastboot", "Bootloader unlocked").forEach { assertTrue(s, it in s) }
    }

    @Test fun recordsAPayment() {
        val a = loan("d-2")
        a.click("Record payment"); a.type("Amount", "1100"); a.tap("UPI")
        a.type("Reference (optional), e.g. UPI transaction ID", "UTR42"); a.click("Record")
        a.until("Payment recorded.")
        val p = dev("d-2").getJSONArray("payments").let { it.getJSONObject(it.length() - 1) }
        // The amount is stored as a double, so it prints as 1100.0.
        assertEquals("upi UTR42 1100.0", "${p.get("payment_method")} ${p.get("reference_number")} ${p.get("amount")}")
        // Every recorded payment carries an idempotency key.
        assertTrue(p.has("idempotency_key"))
    }

    @Test fun refusedAmountShowsTheServersMessage() {
        val a = loan("d-2")
        a.click("Record payment"); a.type("Amount", "99999"); a.click("Record")
        // Only the start of the server's message is matched.
        a.until("That is more than the")
    }

    @Test fun changesOneEmiDate() {
        val a = loan("d-3")
        // "EMI 2" is schedule index 1; its date row opens the picker.
        a.click("EMI 2"); a.click("Due: ${shortDate(due("d-3", 1))}"); pick("2030-01-15"); a.click("Save")
        assertTrue(waitFor { due("d-3", 1) == "2030-01-15" })
    }

    @Test fun shiftsAllDatesWithAPreview() {
        val a = loan("d-3")
        // The First EMI row shows schedule index 1 for this loan, read before the change.
        a.click("Change all dates"); a.click("First EMI: ${shortDate(due("d-3", 1))}"); pick("2030-01-31")
        // Later dates follow month by month and are clamped to the month's end: after 31 Jan 2030
        // comes 28 Feb 2030, since 2030 is not a leap year.
        assertTrue(a.shown(), "EMI 3: 28 Feb 2030" in a.shown())
        a.click("Save")
        assertTrue(waitFor { due("d-3", 1) == "2030-01-31" && due("d-3", 2) == "2030-02-28" })
    }

    @Test fun locksAndUnlocksThePhone() {
        val a = loan("d-2", 1)
        // The confirm dialog's "Lock" is clicked; the screen then waits for the phone's
        // confirmation and for the row to offer unlocking.
        a.click("Lock the phone"); a.click("Lock"); a.until("Lock done. The phone confirmed it."); a.until("Unlock the phone")
        assertEquals("locked", dev("d-2").get("state"))
        a.click("Unlock the phone"); a.until("Unlock done.")
        assertEquals("enrolled", dev("d-2").get("state"))
    }

    @Test fun sendsMessagesAlertAndPassword() {
        val a = loan("d-2", 1)
        // Each entry is the row to click, the field's hint and the name used in the result text.
        for ((row, hint, name) in listOf(Triple("Send a message", "Message", "Message"),
            Triple("Lock-screen message", "Message on the lock screen", "Lock-screen message"),
            Triple("Send an alert", "Alert", "Alert"), Triple("Set a password", "New password", "Password"))) {
            a.click(row); a.type(hint, "Pay by Friday"); a.click("Send"); a.until("$name done.")
        }
        // The lock-screen text is stored on the device; the password leaves only a timestamp.
        assertEquals("Pay by Friday", dev("d-2").get("lockMessage"))
        assertTrue(dev("d-2").has("passwordSetAt"))
    }

    @Test fun sendsTheDefaultWallpaper() {
        val a = loan("d-2", 1)
        a.click("Default wallpaper"); a.click("Send"); a.until("Default wallpaper sent to the Redmi 13C")
    }

    @Test fun hidesAnApp() {
        val a = loan("d-2", 1)
        a.click("Hide")
        // The three texts come in order: waiting, done, then the app row marked Hidden.
        a.until("Waiting for the phone…"); a.until("Done."); a.until("Hidden")
        assertTrue(dev("d-2").getJSONArray("apps").let { (0 until it.length()).map(it::getJSONObject) }
            .first { it.get("name") == "Instagram" }.getBoolean("hidden"))
    }

    @Test fun showsWhereThePhoneWasLastSeen() {
        val a = loan("d-2", 1)
        a.click("Map")
        val i = a.started()!!
        // The coordinates travel as extras; the page itself is checked through map().
        assertEquals(20.0112, i.getDoubleExtra(MapActivity.EXTRA_LAT, 0.0), 0.0)
        assertTrue(map(i).contains("Gangapur Road"))
    }

    @Test fun opensSetupAgreementAndDeletesAHandset() {
        // Moving the first due date into 2020 makes the loan overdue while the phone is still not
        // set up.
        dev("d-5").getJSONArray("schedule").put(0, "2020-01-01") // overdue, and still not set up
        val a = loan("d-5")
        // Tabs react through their own clickable views, so tap is used rather than click.
        a.tap("Phone"); a.click("Set up the phone")
        assertEquals(SetupActivity::class.java.name, a.started()?.component?.className)
        a.tap("Loan"); a.click("View the agreement")
        assertEquals("d-5", a.started()?.getStringExtra(AgreementActivity.EXTRA_ID))
        a.click("Delete handset"); a.click("Delete")
        assertTrue(waitFor { a.isFinishing })
        assertFalse(backend.devices.any { it.id == "d-5" })
    }

    @Test fun aSetUpPhoneCanBeSetUpAgainWithANewCode() {
        val a = loan("d-3", 1)
        a.click("Set up again")
        val setup = Robolectric.buildActivity(SetupActivity::class.java, a.started()).setup().get()
        setup.click("Set up again with a new code"); setup.click("Make new code")
        val code = { dev("d-3").optJSONObject("enrolment")?.optString("code").orEmpty() }
        // The code is shown in groups of four separated by spaces, e.g. 12345678 as "1234 5678".
        assertTrue(setup.shown(), waitFor { code().isNotEmpty() && code().chunked(4).joinToString(" ") in setup.shown() })
    }

    @Test fun commandThePhoneRefusesShowsWhy() {
        val a = loan("d-6", 1)
        // The refusal from phone d-6 shows with its reason.
        a.click("Lock the phone"); a.click("Lock"); a.until("Lock failed on the phone: The phone is offline")
    }

    @Test fun phoneWithNoLocationOpensTheNoLocationPage() {
        val a = loan("d-3", 1)
        // With no location reported, the map page says so; asking the phone for its location then
        // shows an address.
        a.click("No location yet")
        assertTrue(map(a.started()!!).contains("No location has been reported"))
        a.click("Find the phone")
        a.until("College Road")
    }
}
