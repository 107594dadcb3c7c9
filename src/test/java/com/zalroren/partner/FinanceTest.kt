/*
 * Drives the multi-step finance form from empty to a financed phone. It also covers scanning an
 * IMEI from a QR picture, a remembered shop signature, the draft preview, a shop with no keys and
 * a failed upload. fill() walks the form through the UI, while some tests jump straight to a step
 * by setting step and calling render(). Results are checked on the form's own values, docs and
 * uploading maps, on the intents it starts, and on the backend's devices, customers and key
 * balance.
 */
package com.zalroren.partner

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalroren.partner.stubs.balance
import com.zalroren.partner.ui.AgreementActivity
import com.zalroren.partner.ui.FinanceActivity
import com.zalroren.partner.ui.SetupActivity
import com.zalroren.partner.ui.SignActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FinanceTest : AppTest() {
    private val imei = "356789104599991"

    /**
     * A temp file holding the given bytes, handed back as a picked file.
     */
    private fun file(bytes: ByteArray) = File.createTempFile("pick", ".png").apply { writeBytes(bytes) }

    /** Fills every step but the photos and signatures, through the form. */
    private fun fill(a: FinanceActivity) = a.run {
        // Next is pressed twice here, leaving the step between as it is.
        type("Customer's full name", "Rahul Deshmukh"); type("Mobile number", "9822000077"); click("Next"); click("Next")
        type("Guarantor's name", "Vijay Deshmukh"); type("Witness mobile", "9822000078"); click("Next")
        type("Brand", "Samsung"); type("Model", "Galaxy A06"); type("IMEI 1 (15 digits)", imei); click("Next")
        type("Phone price (₹)", "12000"); type("Down payment (₹)", "2000"); type("Number of EMIs", "10")
        // Waits for the computed EMI line, so the amounts are in before the step is left.
        assertTrue(waitFor { shown().contains("EMI ₹1,150 a month × 10") })
        click("Next"); click("Next")
    }

    @Test fun financesAPhoneEndToEnd() {
        signIn("9876500001")
        val a = open(FinanceActivity::class.java)
        fill(a)
        a.click("KYC photos")
        a.click("Upload")
        // Three bytes are enough for this upload; an empty file is refused, as the last test
        // shows.
        a.answer { Intent().setData(Uri.fromFile(file(byteArrayOf(1, 2, 3)))) }
        assertTrue(waitFor { a.shown().contains("Uploaded ✓") })
        // Five more Next presses reach the final step.
        repeat(5) { a.click("Next") }
        a.click("Finance this phone")
        assertTrue(waitFor { a.isFinishing })
        val d = backend.devices.first { it.optString("imei") == imei }
        // The new device's id is passed on to setup.
        val setup = a.started()!!
        assertEquals(SetupActivity::class.java.name, setup.component!!.className)
        assertEquals(d.getString("id"), setup.getStringExtra("id"))
        assertTrue(backend.customers.any { it.optString("photo_url").startsWith(backend.base) })
        assertEquals(24, backend.balance("r-1"))
        assertEquals("Vijay Deshmukh", d.getJSONObject("agreement").getJSONObject("guarantor").getString("name"))
    }

    @Test fun scansTheImeiFromAPicture() {
        signIn("9876500001")
        val a = open(FinanceActivity::class.java)
        // Jumps straight to the phone step; render() rebuilds the screen from step.
        a.step = FinanceActivity.Step.PHONE; a.render()
        a.click("Scan IMEI")
        // Both IMEIs go into one QR text drawn at 300 by 300.
        val qr = QRCodeWriter().encode("IMEI1:$imei IMEI2:356789104599992", BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // A set module becomes a black pixel, any other a white one.
        for (x in 0 until 300) for (y in 0 until 300) img.setRGB(x, y, if (qr[x, y]) 0 else 0xFFFFFF)
        // The empty temp file only supplies a path; ImageIO writes the PNG over it.
        val png = file(ByteArray(0)).also { ImageIO.write(img, "png", it) }
        a.answer { Intent().setData(Uri.fromFile(png)) }
        // Waiting on imei2 means both numbers have been read from the QR text.
        assertTrue(waitFor { a.values["imei2"] == "356789104599992" })
        assertEquals(imei, a.values["imei"])
    }

    @Test fun shopSignatureIsUploadedAndRemembered() {
        signIn("9876500001")
        val a = open(FinanceActivity::class.java)
        a.step = FinanceActivity.Step.SIGN; a.render()
        a.click("Shop's signature")
        a.answer { req ->
            val s = Robolectric.buildActivity(SignActivity::class.java, req).setup().get()
            // A downward stroke on the pad, through the window as a finger would give it.
            val at = IntArray(2).also { (s.find("Sign inside the box")!!.parent as ViewGroup).getChildAt(1).getLocationInWindow(it) }
            // Three events at the same x, 80 pixels apart going down: y offsets 20, 100 and 180
            // from the pad's top-left corner.
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, e ->
                s.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, at[0] + 50f, at[1] + 20f + 80 * i, 0))
            }
            (s.find("Remember my signature for next time") as MaterialSwitch).isChecked = true
            s.click("Done")
            // The SignActivity's result intent becomes the reply to the form's request.
            shadowOf(s).resultIntent
        }
        assertTrue(waitFor { a.shown().contains("Signed ✓") })
        assertTrue(a.docs["sigShop"]!!.startsWith(backend.base))
        // A newly opened form already holds the same signature URL, so it was remembered.
        assertEquals(a.docs["sigShop"], open(FinanceActivity::class.java).docs["sigShop"])
    }

    @Test fun previewOpensTheDraftAgreement() {
        signIn("9876500001")
        val a = open(FinanceActivity::class.java)
        fill(a)
        a.click("Preview agreement")
        val intent = a.started()!!
        val draft = JSONObject(intent.getStringExtra(AgreementActivity.EXTRA_PREVIEW)!!)
        assertEquals("Rahul Deshmukh", draft.getJSONObject("customer").getString("name"))
        // The draft carries the computed EMI, 1150, matching the line shown while filling.
        assertEquals(1150.0, draft.getJSONObject("finance").getDouble("emi"), 0.0)
        val p = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
        // The draft intent alone is enough to open the agreement in preview mode.
        assertTrue(p.shown().contains("Preview, before financing"))
    }

    @Test fun aShopWithNoKeysIsToldSo() {
        signIn("9876500002")
        val a = open(FinanceActivity::class.java)
        fill(a)
        a.click("Finance this phone")
        assertTrue(waitFor { a.shown().contains("No keys left. Ask Acme for more keys.") })
        // No device was created with this IMEI.
        assertTrue(backend.devices.none { it.optString("imei") == imei })
    }

    @Test fun aFailedUploadIsReportedAndFreesTheSlot() {
        signIn("9876500001")
        val a = open(FinanceActivity::class.java)
        a.click("Next")
        a.click("Upload")
        a.answer { Intent().setData(Uri.fromFile(file(ByteArray(0)))) }
        assertTrue(waitFor { a.shown().contains("The file is empty") })
        // Both maps are empty, so the failed upload left no pending entry and no document.
        assertTrue(a.uploading.isEmpty() && a.docs.isEmpty())
    }
}
