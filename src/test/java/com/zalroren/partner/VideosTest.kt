/*
 * Tests VideosActivity against the backend's two seeded videos. A shop (9876500001) sees the list
 * with no editing controls and opens a video as a YouTube watch URL. The admin number (9876500000)
 * adds a video by link or removes one. A link that is not from YouTube is refused and leaves the
 * stored list unchanged.
 */
package com.zalroren.partner

import android.content.Intent
import com.zalroren.partner.ui.VideosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideosTest : AppTest() {
    /**
     * The trailing underscore is needed because as is a Kotlin keyword; the function signs in,
     * then opens the screen.
     */
    private fun as_(phone: String) = signIn(phone).let { open(VideosActivity::class.java) }

    @Test fun shopListsAndOpensOnYouTube() {
        val a = as_("9876500001")
        assertTrue(a.shows("2 videos") && a.shows("Set up a phone over Wi-Fi") && a.shows("From the customer's details to the enrolment code"))
        // The elvis chain is null only when both finds are, so the shop sees neither editing
        // control.
        assertNull(a.find("Add a video") ?: a.find("Remove video"))
        a.click("Finance your first phone")
        a.started()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.youtube.com/watch?v=aB3dE5fG7hI", it.dataString) }
    }

    @Test fun adminAddsAYouTubeLink() {
        val a = as_("9876500000")
        a.click("Add a video")
        a.type("Title, e.g. Financing a phone", "Take a payment")
        // The short youtu.be form with a query string must be stored as the bare video id, as the
        // check on the backend record shows.
        a.type("YouTube link", "https://youtu.be/Qw3rTy12345?si=x")
        a.click("Add")
        assertTrue(a.shows("Video added") && a.shows("3 videos") && a.shows("Take a payment"))
        assertEquals("Qw3rTy12345", backend.videos.last().getString("youtube_id"))
    }

    @Test fun adminRemovesOne() {
        val a = as_("9876500000")
        // The row's Remove video opens a confirmation, and its Remove button deletes; the seeded
        // video v-2 must be the one gone.
        a.click("Remove video"); a.click("Remove")
        assertTrue(a.shows("Video removed") && a.shows("1 video"))
        assertFalse(backend.videos.any { it.getString("id") == "v-2" })
    }

    @Test fun invalidLinkIsRefused() {
        val a = as_("9876500000")
        a.click("Add a video")
        a.type("Title, e.g. Financing a phone", "Take a payment")
        a.type("YouTube link", "https://vimeo.com/12345")
        a.click("Add")
        assertTrue(a.shows("That is not a YouTube link"))
        // Still the two seeded videos, so the refused link was never stored.
        assertEquals(2, backend.videos.size)
    }
}
