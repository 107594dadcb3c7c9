/*
 * Tests the in-app update flow end to end. The backend publishes a release, and a forced
 * AppUpdate.check reads its manifest. MainActivity then offers the release, downloads it into a
 * PackageInstaller session, or refuses a download that is damaged or has no checksum. Another test
 * sends InstallResult broadcasts directly to check how each PackageInstaller status is answered.
 * The last test checks that opening the home screen registers a push token.
 */
package com.zalroren.partner

import android.content.Intent
import android.content.pm.PackageInstaller
import com.zalroren.partner.ui.AppUpdate
import com.zalroren.partner.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    /**
     * A getter, so each read asks the installer again and sees sessions created since the test
     * began.
     */
    private val sessions get() = context.packageManager.packageInstaller.allSessions

    /** Home for a shop, after a fresh look at the update server (the check is otherwise kept 30 minutes). */
    private fun home(code: Int = 34, name: String = "1.8.0"): MainActivity {
        backend.publish(code, name)
        signIn("9876500001")
        runBlocking { AppUpdate.check(force = true) }
        return open(MainActivity::class.java)
    }

    @Test fun offeredOnceThenDownloadedCheckedAndInstalled() {
        val a = home()
        assertTrue(a.shown(), waitFor { "Acme Agent 1.8.0 is ready. Update now to get the latest features and fixes." in a.shown() })
        a.click("Update")
        assertTrue(waitFor { sessions.isNotEmpty() })
        assertEquals(context.packageName, sessions[0].appPackageName)
        // A second home screen for the same release must show the quiet "Tap to update" entry and
        // not the "Update now" prompt, so the prompt appears once per release.
        val again = open(MainActivity::class.java)
        assertTrue(again.shown(), "Tap to update" in again.shown() && "Update now" !in again.shown())
        // Publishing version code 35 brings the prompt back, so the once-only rule follows the
        // release, not the app.
        assertTrue(home(35, "1.9.0").let { b -> waitFor { "Acme Agent 1.9.0 is ready. Update now" in b.shown() } })
    }

    @Test fun damagedDownloadAndManifestWithoutChecksumAreRefused() {
        // With damaged set, the served APK has one extra byte beyond what the manifest's sha256
        // and size describe, so the download cannot match.
        backend.damaged = true
        val a = home()
        // Declining with Later leaves the "Tap to update" entry, which is then used to start the
        // download.
        a.click("Later"); a.click("Tap to update")
        assertTrue(a.shown(), a.shows("The download was damaged. Try again."))
        // With unsigned set, the manifest's sha256 is null, and the forced check below loads that
        // manifest before the retry.
        backend.damaged = false; backend.unsigned = true
        runBlocking { AppUpdate.check(force = true) }
        a.click("Tap to update")
        assertTrue(a.shown(), waitAnimated { "Couldn't verify the update. Try again later." in a.shown() })
        // Neither refusal may leave a PackageInstaller session behind.
        assertTrue(sessions.isEmpty())
    }

    @Test fun installResultAnswers() {
        fun send(status: Int, extra: Intent.() -> Unit) = context.sendBroadcast(
            Intent(context, AppUpdate.InstallResult::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra)).also { settle(100) }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // For STATUS_PENDING_USER_ACTION the receiver has to start the intent passed in
        // EXTRA_INTENT, so the next started activity carries its action.
        send(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(context as Application).nextStartedActivity?.action)
        send(PackageInstaller.STATUS_SUCCESS) {}
        // Success is silent. This check also covers the pending broadcast before it, since neither
        // may show any toast.
        assertFalse(ShadowToast.shownToastCount() > 0)
        send(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Signatures differ") }
        // A failure's toast is a fixed prefix followed by the installer's EXTRA_STATUS_MESSAGE.
        assertEquals("Update didn't install: Signatures differ", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pushTokenIsRegistered() {
        signIn("9876500001"); open(MainActivity::class.java)
        // Registration happens after the screen opens, hence waitFor. The token is expected under
        // r-1, the user id this test takes 9876500001 to have.
        assertTrue(waitFor { backend.pushTokens["r-1"] != null })
    }
}
