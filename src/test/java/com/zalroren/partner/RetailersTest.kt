/*
 * Covers the admin's retailer screens: the list with its totals, adding keys, suspending and
 * reactivating, calling, resetting a password and adding a retailer. Tests sign in with the admin
 * number and act on the list. Where an effect belongs to a shop, the test signs in as that shop or
 * reads its backend record. The seed data has two active shops holding 25 keys between them, and
 * the asserted totals follow from that.
 */
package com.zalroren.partner

import com.zalroren.partner.ui.AddRetailerActivity
import com.zalroren.partner.ui.KeysActivity
import com.zalroren.partner.ui.LoginActivity
import com.zalroren.partner.ui.RetailersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class RetailersTest : AppTest() {
    private fun shops() = signIn("9876500000").let { open(RetailersActivity::class.java) }

    @Test fun listShowsShopsWithCounts() {
        val s = shops().shown()
        // Owner and city, then the username, sit on adjacent lines of the shown text, hence the
        // newline in the match.
        assertTrue(s, "2 active, 25 keys with shops" in s && "Ravi Kumar, Nashik\n@ravimobiles" in s && "Asked for keys" in s)
    }

    @Test fun addedKeysShowInTheShopsBalanceAndLedger() {
        val a = shops()
        // The first Add keys opens the form and the second submits it; this shop held all 25 keys,
        // so both its balance and the total become 32.
        a.click("Add keys"); a.type("Or type a number", "7"); a.click("Add keys")
        assertTrue(a.shown(), waitAnimated { "Added 7 keys to Ravi Mobiles. They have 32 now." in a.shown() && "32 keys with shops" in a.shown() })
        // Signing in as the shop shows the same grant in its own ledger.
        signIn("9876500001")
        val s = open(KeysActivity::class.java).shown()
        assertTrue(s, "32\nkeys left" in s && "+7" in s && "Left 32" in s)
    }

    @Test fun suspendedShopCannotSignInUntilReactivated() {
        val a = shops()
        a.click("Suspend"); a.click("Suspend")
        // Suspending takes one shop off the active count but leaves its keys in the total;
        // later(5) then moves time on before the sign-in attempt.
        assertTrue(a.shown(), waitAnimated { "Ravi Mobiles is suspended" in a.shown() && "1 active, 25 keys with shops" in a.shown() }.also { later(5) })
        val login = open(LoginActivity::class.java)
        login.type("Mobile number", "9876500001"); login.click("Send code")
        assertTrue(login.shown(), login.shows("This shop is suspended. Call Acme to reactivate it."))
        a.click("Reactivate"); a.click("Reactivate")
        assertTrue(a.shown(), waitAnimated { "Ravi Mobiles is active" in a.shown() })
        // The same login screen retries with the number still typed, and the confirmation masks
        // all but the last four digits.
        login.click("Send code")
        assertTrue(login.shown(), waitAnimated { "Code sent to ******0001" in login.shown() })
    }

    @Test fun callDialsTheShop() {
        val a = shops()
        a.click("Call")
        assertEquals("tel:9876500001", a.started()?.data.toString())
    }

    @Test fun newPasswordIsSentOverWhatsApp() {
        val a = shops()
        a.click("New password"); a.click("Set and send")
        // The message's plain password must be the one the backend stored: its SHA-256 hash must
        // equal the user's passwordHash.
        val uri = a.started()!!.data!!
        val text = uri.getQueryParameter("text")!!
        assertTrue(uri.toString(), uri.toString().startsWith("https://wa.me/919876500001?") && "Username: ravimobiles" in text)
        assertEquals(backend.sha256(text.substringAfter("New password: ").toByteArray()), backend.user("r-1")!!.getString("passwordHash"))
    }

    @Test fun addedRetailerShowsInTheList() {
        signIn("9876500000")
        // Built with a controller so the list can be stopped and restarted after the add screen
        // finishes.
        val list = Robolectric.buildActivity(RetailersActivity::class.java).setup().also { settle() }
        list.get().click("Add a retailer")
        assertEquals(AddRetailerActivity::class.java.name, list.get().started()?.component?.className)
        val add = open(AddRetailerActivity::class.java)
        mapOf("Shop name" to "Gupta Phones", "Owner's name" to "Raj Gupta", "City" to "Indore", "Mobile number" to "9876500003",
            "Username (optional)" to "guptaphones", "Starting keys" to "12").forEach { (hint, v) -> add.type(hint, v) }
        add.click("Add retailer")
        assertTrue(add.shown(), waitFor { add.isFinishing })
        // Coming back reloads the list: 2 + 1 active shops and 25 + 12 starting keys give 3 and
        // 37.
        list.pause().stop().restart().start().resume(); settle()
        val s = list.get().shown()
        assertTrue(s, "Raj Gupta, Indore\n@guptaphones" in s && "3 active, 37 keys with shops" in s)
    }

    @Test fun addRetailerChecksBeforeSendingAndShowsRefusals() {
        signIn("9876500000")
        val add = open(AddRetailerActivity::class.java)
        // Refusals come in order: an empty name and a short number are caught locally, and a
        // number already in use is refused by the server.
        add.click("Add retailer")
        assertTrue(add.shown(), add.shows("Shop name can't be empty"))
        add.type("Shop name", "Gupta Phones"); add.type("Mobile number", "12345"); add.click("Add retailer")
        assertTrue(add.shown(), add.shows("Enter a valid mobile number"))
        add.type("Mobile number", "9876500001"); add.click("Add retailer")
        assertTrue(add.shown(), waitAnimated { "This number already signs in to Acme" in add.shown() })
        // A refusal keeps the add screen open.
        assertFalse(add.isFinishing)
    }
}
