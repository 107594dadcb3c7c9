/*
 * Tests the support screen for both roles. A shop sees the support contacts and its own threads
 * and can write in. The admin edits contacts and opening hours and answers or closes threads.
 * Checks read the backend's support and messages records, so each change is verified where it is
 * stored.
 */
package com.zalroren.partner

import com.zalroren.partner.ui.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportTest : AppTest() {
    private fun as_(phone: String) = signIn(phone).let { open(SupportActivity::class.java) }
    private fun m1() = backend.messages.first { it.getString("id") == "m-1" }
    /**
     * The labels of the stored support contacts, in stored order.
     */
    private fun contacts() = backend.support.getJSONArray("contacts").let { c -> (0 until c.length()).map { c.getJSONObject(it).getString("label") } }

    @Test fun shopSeesContactsAndItsThreads() {
        val a = as_("9876500001")
        assertTrue(a.shows("Phone not locking"))
        listOf("Open 9 AM to 7 PM", "Accounts", "9876500010", "Technical help", "Waiting").forEach { assertTrue(it, it in a.shown()) }
        // The thread with this subject must not be listed for this shop.
        assertFalse("Invoice for keys" in a.shown())
        a.click("Call")
        assertEquals("tel:9876500010", a.started()!!.dataString)
        a.click("WhatsApp")
        // The WhatsApp link carries the number with the 91 country prefix.
        assertEquals("https://wa.me/919876500010", a.started()!!.dataString)
    }

    @Test fun shopWritesToJmf() {
        val a = as_("9876500001")
        a.click("Write to JMF")
        a.type("Subject, e.g. Phone won't unlock", "Key not applied")
        a.type("Tell JMF what happened", "The key for the Y18 did not go through.")
        a.click("Send")
        assertTrue(a.shows("Sent. Acme will answer here.") && a.shows("Key not applied"))
        // A new thread is stored with status open.
        assertEquals("open", backend.messages.last().getString("status"))
    }

    @Test fun adminAddsEditsAndRemovesNumbers() {
        val a = as_("9876500000")
        a.click("Add")
        a.type("Name, e.g. Support or Accounts", "Sales")
        a.type("Phone number", "9876500012")
        a.click("Save")
        assertTrue(a.shows("9876500012"))
        // Tapping an existing contact opens it for editing, and saving replaces its number in
        // place, so it stays at index 0.
        a.click("Accounts")
        a.type("Phone number", "9876500013")
        a.click("Save")
        assertTrue(a.shows("9876500013"))
        a.click("Technical help")
        a.click("Remove")
        assertTrue(waitFor { contacts() == listOf("Accounts", "Sales") })
        assertEquals("9876500013", backend.support.getJSONArray("contacts").getJSONObject(0).getString("phone"))
    }

    @Test fun adminChangesHours() {
        val a = as_("9876500000")
        a.click("Open 9 AM to 7 PM")
        a.type("e.g. 9 AM to 7 PM", "10 AM to 6 PM")
        a.click("Save")
        assertTrue(a.shows("Open 10 AM to 6 PM"))
        // Changing the hours leaves the contact list as it was.
        assertEquals(listOf("Accounts", "Technical help"), contacts())
    }

    @Test fun adminRepliesThenCloses() {
        val a = as_("9876500000")
        // One thread is waiting for a reply, and it is listed with its shop's name.
        assertTrue(a.shows("1 need a reply") && a.shows("Ravi Mobiles, "))
        a.click("Reply")
        a.type("Your reply", "Reinstall the agent over Wi-Fi.")
        a.click("Send reply")
        assertTrue(a.shows("Reply sent") && a.shows("All answered") && a.shows("Reinstall the agent over Wi-Fi."))
        a.click("Reply")
        // Reply on the now-answered thread still offers closing it without a reply.
        a.click("Close without reply")
        assertTrue(a.shows("Closed") && waitFor { m1().getString("status") == "closed" })
    }

    @Test fun serverRefusalsShowTheirMessage() {
        val shop = as_("9876500001")
        shop.click("Write to JMF"); shop.click("Send")
        assertTrue(shop.shows("Write a subject"))
        val admin = as_("9876500000")
        admin.click("Reply"); admin.click("Send reply")
        assertTrue(admin.shows("Write a reply"))
        // Neither refused form changes the thread's status.
        assertEquals("open", m1().getString("status"))
    }
}
