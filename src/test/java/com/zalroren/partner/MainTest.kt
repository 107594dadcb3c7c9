/*
 * Drives sign-in, the four tabs of Main and the alerts list under Robolectric, against the backend
 * that AppTest exposes. Each test signs in with a seeded number, opens an activity and acts on
 * views found by their visible text or hint. It then checks what the screen shows, the intent the
 * screen started, or the backend's records. Counts and amounts in the assertions follow from the
 * backend's seed data. Tests that change backend records do so before opening the screen, so the
 * first load already sees the change.
 */
package com.zalroren.partner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalroren.partner.data.Session
import com.zalroren.partner.ui.CustomerActivity
import com.zalroren.partner.ui.LoanActivity
import com.zalroren.partner.ui.LoginActivity
import com.zalroren.partner.ui.MainActivity
import com.zalroren.partner.ui.NotificationsActivity
import com.zalroren.partner.ui.PaymentDetailsActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 1 to 7: sign-in, the four tabs of Main, and the alerts. */
class MainTest : AppTest() {
    /**
     * Takes the alert counter to be the second child of the parent of the view labelled
     * Notifications, so it depends on that layout order; the !! fails the test if no such view is
     * found.
     */
    private fun badge(a: Activity) = (a.find("Notifications")!!.parent as ViewGroup).getChildAt(1) as TextView
    /**
     * Signs in before opening MainActivity so the activity finds a session; the default number is
     * the shop account most tests use, and another number gives another home.
     */
    private fun main(phone: String = "9876500001") = signIn(phone).let { open(MainActivity::class.java) }

    @Test fun signInWithTheCodeOpensMain() {
        val login = open(LoginActivity::class.java)
        login.type("Mobile number", "9876500001")
        login.click("Send code")
        // The code request runs asynchronously, so the test polls the backend until a code is
        // recorded before typing it.
        assertTrue(waitFor { backend.lastOtp("9876500001") != null })
        login.type("Code from the SMS", backend.lastOtp("9876500001")!!)
        login.click("Sign in")
        // Sign-in also finishes asynchronously; the stored role is polled first, and only then is
        // the login screen expected to have started MainActivity.
        assertTrue(waitFor { Session(context).role == "retailer" })
        assertEquals(MainActivity::class.java.name, login.started()?.component?.className)
    }

    @Test fun signInRefusesAShortNumberBeforeAnyRequestAndShowsTheServersRefusal() {
        val login = open(LoginActivity::class.java)
        // Nine digits must be refused locally, and the null lastOtp below shows that no request
        // reached the backend.
        login.type("Mobile number", "987650000")
        login.click("Send code")
        assertTrue(login.shows("Enter your 10-digit mobile number"))
        assertNull(backend.lastOtp("987650000"))
        login.type("Mobile number", "9811111111")
        login.click("Send code")
        // A well-formed but unregistered number passes the local check, so this message can only
        // come from the server's refusal.
        assertTrue(waitAnimated { login.shown().contains("This number is not registered with Acme") })
    }

    @Test fun aFailedResendLeavesResendToTapAgain() {
        val login = open(LoginActivity::class.java)
        login.type("Mobile number", "9876500002"); login.click("Send code")
        later(31)
        // Suspending the shop between the first send and the resend makes only the resend fail.
        backend.users.first { it.getString("id") == "r-2" }.put("active", false)
        login.click("Resend code")
        assertTrue(login.shows("This shop is suspended"))
        // After the refusal the control must be enabled again so the user can retry.
        assertTrue(login.find("Resend code")!!.isEnabled)
    }

    @Test fun homeWithNoPhonesReloadsOnReturn() {
        // Moving every r-2 phone to r-1 leaves this shop with an empty book on the first load.
        val shahs = backend.devices.filter { it.getString("retailerId") == "r-2" }
        shahs.forEach { it.put("retailerId", "r-1") }
        signIn("9876500002")
        // Built with a controller rather than open() so the test can pause and resume this same
        // instance later.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
        assertTrue(home.get().shown().contains("Finance your first phone"))
        shahs.forEach { it.put("retailerId", "r-2") }
        // With the phones restored, a pause and resume must reload the book rather than keep
        // showing the empty state.
        home.pause().resume()
        assertTrue(waitFor { home.get().shown().contains("Kavita Joshi") })
    }

    @Test fun homeDrawsTheSeedsBook() {
        val home = main()
        val shown = home.shown()
        listOf("₹3,900", "Needs attention", "Your book", "Safety alerts", "SIM card changed", "25 keys left")
            .forEach { assertTrue(it, shown.contains(it)) }
        // The day two days ahead holds the DUE phone.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 2) }
        // The day chips are matched by their US short weekday name, whatever the default locale;
        // for example, on a Monday the chip tapped is Wed.
        home.click(SimpleDateFormat("EEE", Locale.US).format(day.time))
        assertTrue(home.shown().contains("1 EMI, ₹1,650"))
    }

    @Test fun homeCountsACustomerWithTwoOverduePhonesOnce() {
        // Putting an old date at index 1 of d-6's schedule makes a second phone overdue for a
        // customer who already had one, and the count must still be per customer.
        backend.devices.first { it.getString("id") == "d-6" }.getJSONArray("schedule").put(1, "2020-01-01")
        assertTrue(main().shown().contains("overdue from 2 customers"))
    }

    @Test fun adminHomeListsTheRetailers() {
        // This number signs in as the admin, whose home lists retailers instead of a loan book.
        val shown = main("9876500000").shown()
        assertTrue(shown.contains("Ravi Mobiles") && shown.contains("Shah Telecom"))
    }

    @Test fun loansFilterAndSearch() {
        val home = main()
        home.click("Loans")
        home.click("Overdue")
        // The Overdue chip must keep the overdue model and drop the one that is not overdue.
        assertTrue(home.shown().contains("Redmi 13C") && !home.shown().contains("Vivo Y18"))
        home.click("All")
        home.type("Search name, phone, IMEI or model", "vivo")
        settle()
        assertTrue(home.shown().contains("Vivo Y18") && !home.shown().contains("Redmi 13C"))
        home.click("Imran Shaikh")
        assertEquals(LoanActivity::class.java.name, home.started()?.component?.className)
    }

    @Test fun customersGroupSearchCallAndOpen() {
        val home = main()
        home.click("Customers")
        assertTrue(home.shown().contains("Deepak More") && home.shown().contains("Sunil Patil"))
        home.type("Search name or phone", "imran")
        settle()
        assertFalse(home.shown().contains("Deepak More"))
        // After the search only one customer is left, and Call must hand off a dial intent rather
        // than place the call.
        home.click("Call")
        assertEquals(Intent.ACTION_DIAL, home.started()?.action)
        home.click("Imran Shaikh")
        assertEquals(CustomerActivity::class.java.name, home.started()?.component?.className)
    }

    @Test fun settingsOpenScreensShareAndSignOut() {
        val home = main()
        home.click("Settings")
        home.click("Payment details")
        assertEquals(PaymentDetailsActivity::class.java.name, home.started()?.component?.className)
        home.click("Customer app download")
        assertEquals(Intent.ACTION_CHOOSER, home.started()?.action)
        // The token is kept before sign-out so the request below can show that the server revoked
        // it, not only that the app dropped it.
        val refresh = Session(context).refreshToken
        home.click("Sign out")
        assertTrue(waitFor { home.isFinishing })
        assertEquals(LoginActivity::class.java.name, home.started()?.component?.className)
        assertNull(Session(context).refreshToken)
        // The server ended the session: its refresh token is refused.
        val c = URL(backend.base + "/api/auth/refresh").openConnection() as HttpURLConnection
        // The body is posted straight to the refresh endpoint, bypassing the app; doOutput must be
        // set before the stream is opened.
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("refresh_token", refresh).toString().toByteArray()) }
        assertEquals(401, c.responseCode)
    }

    @Test fun alertsBadgeListMarkSeenAndOpenTheLoan() {
        val home = main()
        assertEquals("3", badge(home).text)
        home.click("Notifications")
        val list = open(NotificationsActivity::class.java)
        assertTrue(list.shown().contains("SIM card changed"))
        // Opening the list stores a last-seen marker in the session.
        assertTrue(Session(context).lastAlertSeen != null)
        list.click("SIM card changed")
        val loan = list.started()!!
        assertEquals(LoanActivity::class.java.name, loan.component?.className)
        // The alert must open the loan on tab 3; because 0 is the default, the check fails if the
        // extra is missing.
        assertEquals(3, loan.getIntExtra("tab", 0))
        // A fresh Main screen hides the badge once every alert has been seen.
        assertEquals(View.GONE, badge(open(MainActivity::class.java)).visibility)
    }

    @Test fun aStaleTokenIsRefreshedAndAnEndedSessionGoesToSignIn() {
        signIn("9876500001")
        // With only the access token expired, the app must refresh it silently and still load the
        // home.
        backend.expireTokens()
        assertTrue(open(MainActivity::class.java).shown().contains("Needs attention"))
        // With the refresh token expired too, opening Main must lead to sign-in and clear the
        // stored refresh token.
        backend.expireTokens(refreshToo = true)
        val main = open(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, main.started()?.component?.className)
        assertNull(Session(context).refreshToken)
    }
}
