/*
 * Tests the customer profile and its edit screen as the signed-in shop. It covers the profile's
 * contents, opening a document photo, the call and WhatsApp intents, saving edits, a KYC photo
 * upload, deleting a customer and refused input. Outcomes are checked on the backend's customer
 * and device records. customer() reads a record by id and returns null once it is deleted.
 */
package com.zalroren.partner

import android.content.Intent
import com.zalroren.partner.stubs.Part
import com.zalroren.partner.ui.CustomerActivity
import com.zalroren.partner.ui.EditCustomerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class CustomerTest : AppTest() {
    @Before fun shop() = signIn("9876500001")

    private fun customer(id: String) = backend.customer(id)

    @Test fun profileShowsPhonesAgreementsDetailsAndReferences() {
        val a = open(CustomerActivity::class.java, "id" to "c-1")
        // Waits for this text first, then takes one snapshot of the screen for all the checks
        // below.
        assertTrue(a.shows("Brother (verified)"))
        val s = a.shown()
        // Each item is passed as the assertion message, so a failure names the missing text.
        listOf("Sunil Patil", "KYC verified", "Samsung Galaxy A15", "Locked", "Samsung Galaxy M14", "Agreement ACME/",
            "No document photos on file.", "••••••••0123", "Anil Patil\n9822000101", "Neighbour")
            .forEach { assertTrue(it, it in s) }
    }

    @Test fun documentPhotoOpensLarge() {
        val png = File(image(40, 30).path!!).readBytes()
        // The photo is put on the backend record before the screen opens, so the first load
        // already has it.
        customer("c-1")!!.put("adhar_front_image", backend.storeFile(Part("image", "a.png", "image/png", png)))
        val a = open(CustomerActivity::class.java, "id" to "c-1")
        // Waits until the labelled view has a click listener, not just until it shows.
        assertTrue(waitFor { a.find("Aadhaar front")?.hasOnClickListeners() == true })
        a.click("Aadhaar front")
        assertTrue(ShadowDialog.getLatestDialog().isShowing && "Close" in a.shown())
    }

    @Test fun callAndWhatsApp() {
        val a = open(CustomerActivity::class.java, "id" to "c-1")
        a.click("Call")
        a.started()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:9822000001", it.dataString) }
        a.click("WhatsApp")
        // The number is sent with 91 in front: 9822000001 becomes 919822000001 in the link.
        a.started()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://wa.me/919822000001", it.dataString) }
    }

    @Test fun editSaves() {
        val a = open(EditCustomerActivity::class.java, "id" to "c-2")
        a.type("Full name", "Priya Menon")
        a.type("PIN code", "422002")
        a.click("Save changes")
        // The activity finishes itself after a successful save.
        assertTrue(a.shows("Details saved") && a.isFinishing)
        assertEquals("Priya Menon", customer("c-2")!!.getString("name"))
        assertEquals("422002", customer("c-2")!!.getString("pincode"))
    }

    @Test fun kycPhotoUploads() {
        val a = open(EditCustomerActivity::class.java, "id" to "c-2")
        a.click("Upload")
        a.pick(image(64, 48))
        assertTrue(a.shows("Uploaded"))
        // The last segment of the stored photo URL is the name of the uploaded file on the
        // backend.
        assertTrue(backend.files.containsKey(customer("c-2")!!.getString("photo_url").substringAfterLast("/")))
    }

    @Test fun deleteTakesTheirPhonesToo() {
        // Marking this phone released first lets the deletion go through. Compare
        // serverRefusalsShowTheirMessage, where the customer's phone is still on a live loan.
        backend.devices.first { it.getString("id") == "d-3" }.put("state", "released")
        val a = open(EditCustomerActivity::class.java, "id" to "c-3")
        a.click("Delete this customer")
        a.click("Delete")
        assertTrue(a.shows("Customer deleted") && a.isFinishing)
        assertNull(customer("c-3"))
        // Deleting the customer also removed every device linked to it.
        assertFalse(backend.devices.any { it.optString("customerId") == "c-3" })
    }

    @Test fun emptyNameAndShortMobileAreRefusedBeforeAnyRequest() {
        val a = open(EditCustomerActivity::class.java, "id" to "c-2")
        // A name of only a space counts as empty.
        a.type("Full name", " ")
        a.click("Save changes")
        assertTrue(a.shows("Name can't be empty"))
        a.type("Full name", "Priya")
        a.type("Mobile number", "98220")
        a.click("Save changes")
        assertTrue(a.shows("Enter a valid mobile number"))
        // The stored name is still the old one, so neither refused save made a request.
        assertEquals("Priya Nair", customer("c-2")!!.getString("name"))
        assertFalse(a.isFinishing)
    }

    /**
     * Unlike the blank-name case, these messages come back from the server; the screen stays open
     * after each.
     */
    @Test fun serverRefusalsShowTheirMessage() {
        val a = open(EditCustomerActivity::class.java, "id" to "c-1")
        a.type("Aadhaar number", "12345")
        a.click("Save changes")
        assertTrue(a.shows("Aadhaar has 12 digits"))
        a.click("Delete this customer")
        a.click("Delete")
        assertTrue(a.shows("Sunil Patil still has a phone on a live loan"))
        assertFalse(a.isFinishing)
    }
}
