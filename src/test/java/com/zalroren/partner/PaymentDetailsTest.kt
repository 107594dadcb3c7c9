/*
 * Checks the screen where a shop or the admin manages payment methods and the phone number that
 * customers see on lock screens. Each test signs in and acts through visible labels and hints. It
 * then checks both the screen text and the backend's paymentMethods and users records, so the
 * display and the stored data are verified together.
 */
package com.zalroren.partner

import android.graphics.BitmapFactory
import android.widget.CompoundButton
import com.zalroren.partner.ui.PaymentDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PaymentDetailsTest : AppTest() {
    /**
     * Looks up a method in the backend by id; the result is null once the method is removed.
     */
    private fun pm(id: String) = backend.paymentMethods.firstOrNull { it.getString("id") == id }
    private fun shop() = signIn("9876500001").let { open(PaymentDetailsActivity::class.java) }

    @Test fun listsMethodsAndTheNumberCustomersCall() {
        val a = shop()
        assertTrue(a.shows("ravimobiles@upi"))
        // The seeded shop has a UPI method and a bank method, and its own number is shown as the
        // customers' number until it is changed.
        listOf("Shop UPI", "SBI current", "30123456789", "SBIN0001234", "9876500001", "Your shop number. Tap to use a different one.")
            .forEach { assertTrue(it, it in a.shown()) }
    }

    @Test fun addsUpiAndBank() {
        val a = shop()
        a.click("Add UPI")
        a.type("UPI ID, e.g. yourshop@okicici", "ravi2@okicici")
        a.click("Save")
        assertTrue(a.shows("Saved. Now upload your QR code.") && a.shows("ravi2@okicici"))
        a.click("Add bank")
        a.type("Bank, e.g. State Bank of India", "HDFC Bank")
        a.type("Account number", "50123456789")
        a.type("IFSC, e.g. SBIN0001234", "HDFC0000123")
        a.click("Save")
        assertTrue(a.shows("HDFC0000123"))
        // The new bank record is the last one added; label, payee name and owner come from the
        // signed-in shop, because the form only supplied the bank details.
        val bank = backend.paymentMethods.last()
        assertEquals(listOf("Bank transfer", "HDFC Bank", "Ravi Mobiles", "r-1"),
            listOf("label", "bankName", "payeeName", "ownerId").map(bank::getString))
    }

    @Test fun editsHidesShowsAndRemoves() {
        val a = shop()
        a.click("Edit")
        a.type("Name shown to customers", "Counter UPI")
        a.click("Save")
        assertTrue(a.shows("Counter UPI"))
        // Sets isPressed before performClick so the switch change looks like a finger tap.
        fun flip() = (a.find("Show on lock screen") as CompoundButton).run { isPressed = true; performClick() }
        flip()
        assertTrue(a.shows("Hidden from lock screens") && waitFor { !pm("pm-1")!!.getBoolean("active") })
        // Settling before the second flip lets the first change finish before the switch is turned
        // back.
        settle(); flip()
        assertTrue(a.shows("Shown on lock screens") && waitFor { pm("pm-1")!!.getBoolean("active") })
        // Two taps: the second confirms the removal that the first asks for.
        a.click("Remove"); a.click("Remove")
        assertTrue(a.shows("Removed") && waitFor { pm("pm-1") == null })
    }

    @Test fun uploadsQrScaledAsPng() {
        val a = shop()
        a.click("Upload QR")
        // A 2800 by 1400 image must be stored at 1400 by 700, so the upload halves each side and
        // keeps the 2:1 shape.
        a.pick(image(2800, 1400))
        assertTrue(a.shows("QR uploaded") && a.shows("Change QR"))
        // The stored file is keyed by the last path segment of the method's qrUrl.
        val file = backend.files.getValue(pm("pm-1")!!.getString("qrUrl").substringAfterLast("/"))
        val bmp = BitmapFactory.decodeByteArray(file.bytes, 0, file.bytes.size)
        // Bytes 1 to 3 of a PNG signature spell PNG, so this checks the real format as well as the
        // declared type.
        assertEquals(listOf("image/png", "PNG", 1400, 700), listOf(file.type, String(file.bytes, 1, 3), bmp.width, bmp.height))
    }

    @Test fun changesTheNumberCustomersCall() {
        val a = shop()
        a.click("9876500001")
        a.type("Phone number for customers", "9822011111")
        a.click("Save")
        assertTrue(a.shows("Saved. Lock screens show 9822011111."))
        // users[1] is the signed-in shop's record in the seeded list.
        assertEquals("9822011111", backend.users[1].getString("supportPhone"))
    }

    @Test fun adminKeepsTheHouseMethodsAndNumber() {
        signIn("9876500000")
        val a = open(PaymentDetailsActivity::class.java)
        assertTrue(a.shows("acme@upi") && a.shows("JMF's own, for house sales"))
        assertFalse("Shop UPI" in a.shown())
        a.click("9876500099")
        a.type("Phone number for customers", "9876500098")
        a.click("Save")
        assertTrue(a.shows("Saved. Lock screens show 9876500098."))
    }

    @Test fun serverRefusalsShowTheirMessage() {
        val a = shop()
        a.click("Add UPI")
        a.type("UPI ID, e.g. yourshop@okicici", "ravi")
        a.click("Save")
        assertTrue(a.shows("Enter a UPI ID like name@bank"))
        // Still three methods, because the malformed UPI ID was refused and nothing was added.
        assertEquals(3, backend.paymentMethods.size)
        a.click("9876500001")
        a.type("Phone number for customers", "12345")
        a.click("Save")
        assertTrue(a.shows("Enter a 10-digit mobile number"))
        // The refused number leaves supportPhone unset, so opt returns null.
        assertNull(backend.users[1].opt("supportPhone"))
    }
}
