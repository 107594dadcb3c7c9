/*
 * Checks the key screen for a shop and for an admin: balance and ledger, sending a request,
 * approving with a chosen amount, turning down, and a refused amount. keys() signs in a phone and
 * opens the screen. The admin acts on the pending request for 10 keys, "kr-1". Screen text is
 * passed as each assertion's message, so a failure shows what was on screen.
 */
package com.zalroren.partner

import com.zalroren.partner.ui.KeysActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysTest : AppTest() {
    private fun keys(phone: String) = signIn(phone).let { open(KeysActivity::class.java) }

    @Test fun shopSeesBalanceLedgerAndAnsweredRequests() {
        val s = keys("9876500001").shown()
        // 30 keys bought, 5 spent on the phones it financed.
        assertTrue(s, "25\nkeys left" in s && "Keys added by JMF\nOpening pack" in s && "Phone financed" in s && "Left 25" in s)
        assertTrue(s, "Request for 100 turned down\nTake 10 for now; ask again next month" in s)
    }

    @Test fun shopRequestsKeys() {
        val a = keys("9876500001")
        a.click("Request keys"); a.type("Or type a number", "40"); a.click("Send request")
        assertTrue(a.shown(), waitAnimated { "Request for 40 keys sent to Acme" in a.shown() && "40 keys, asked" in a.shown() })
    }

    @Test fun adminApprovesWithTheQuantityGiven() {
        val a = keys("9876500000")
        assertTrue(a.shown(), "Wants 10 keys. Has 0 now." in a.shown())
        // 15 keys are given although 10 were asked for.
        a.click("Approve"); a.type("Keys to give", "15"); a.click("Give keys")
        assertTrue(a.shown(), waitAnimated { "Gave 15 keys to Shah Telecom. They have 15 now." in a.shown() && "Nothing waiting" in a.shown() })
        // Signing in as the shop afterwards shows the new balance and a +15 ledger entry.
        val s = keys("9876500002").shown()
        assertTrue(s, "15\nkeys left" in s && "+15" in s && "Left 15" in s)
    }

    @Test fun adminTurnsDown() {
        val a = keys("9876500000")
        // The first "Turn down" opens the dialog; the second matches the dialog's button, since
        // find looks in the dialog first.
        a.click("Turn down"); a.type("Reason (optional)", "Pay first"); a.click("Turn down")
        assertTrue(a.shown(), waitAnimated { "Turned down" in a.shown() && "Nothing waiting" in a.shown() })
        assertTrue(keys("9876500002").shown().contains("Request for 10 turned down\nPay first"))
    }

    @Test fun approvingABadQuantityIsRefused() {
        val a = keys("9876500000")
        a.click("Approve"); a.type("Keys to give", "0"); a.click("Give keys")
        assertTrue(a.shown(), waitAnimated { "Give between 1 and 10000 keys" in a.shown() })
        // The request is still pending after the refused zero.
        assertEquals("pending", backend.keyRequests.first { it.getString("id") == "kr-1" }.getString("status"))
    }
}
