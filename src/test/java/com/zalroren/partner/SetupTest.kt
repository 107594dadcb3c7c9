/*
 * Checks the setup screen for device d-5. It shows the backend's enrolment code, copies a pairing
 * command and switches between setup routes, and it issues a new code once the old one has been
 * used to enrol.
 */
package com.zalroren.partner

import android.content.ClipboardManager
import com.zalroren.partner.stubs.id
import com.zalroren.partner.ui.SetupActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTest : AppTest() {
    private fun setup(): SetupActivity {
        signIn("9876500001")
        // Waits for the code view, which appears only after the screen has loaded the enrolment.
        return open(SetupActivity::class.java, "id" to "d-5").also { a -> waitFor { a.find("Enrolment code") != null } }
    }
    private fun code() = backend.devices.first { it.id == "d-5" }.getJSONObject("enrolment").getString("code")

    @Test fun showsTheCodeRoutesAndCopiesACommand() {
        val a = setup()
        // The code is shown in groups of four characters separated by spaces.
        assertTrue(a.shown(), code().chunked(4).joinToString(" ") in a.shown())
        a.click("Copy")
        assertEquals("adb pair <phone-ip>:<pair-port>",
            context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        a.tap("Scan to install"); assertNotNull(a.find("Setup QR code"))
        a.tap("QR setup"); assertNotNull(a.find("Setup QR code"))
    }

    @Test fun makesANewCodeOnceThePhoneIsSetUp() {
        val a = setup(); val old = code()
        (URL("${backend.base}/api/device-agent/enrol").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            // Enrolling with the current code over HTTP marks the phone as set up, so the screen's
            // next load sees it as done.
            outputStream.write("{\"code\":\"$old\"}".toByteArray()); assertEquals(200, responseCode)
        }
        a.load(); waitFor { a.find("This phone is already set up") != null }
        a.click("Set up again with a new code"); a.click("Make new code")
        // The new code must differ from the old one and appear on screen, grouped.
        assertTrue(a.shown(), waitFor { code() != old && code().chunked(4).joinToString(" ") in a.shown() })
    }
}
