/*
 * Shared Robolectric base for the screen tests. Each test gets a fresh backend whose address goes
 * into the "api.base" system property. A test signs in by writing tokens straight into Session,
 * then opens activities through an Intent. From there everything runs through the looper helpers:
 * settle and waitFor idle the main looper while sleeping in real time, so background calls can
 * finish. later and waitAnimated move the looper's clock on for polls and animations. Screen
 * lookups walk the visible view tree, checking the latest showing dialog before the activity.
 */
package com.zalroren.partner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputLayout
import com.zalroren.partner.data.Session
import com.zalroren.partner.stubs.AndroidKeyStore
import com.zalroren.partner.stubs.Backend
import com.zalroren.partner.ui.AppUpdate
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The shared test kit: the stand-in backend per test, sign-in, screens, finding and clicking text. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun startBackend() {
        AndroidKeyStore.install()
        backend = Backend.start(0)
        // Set before the update check below, so that check and every later request go to this
        // test's backend.
        System.setProperty("api.base", backend.base)
        // A fresh look at the update server, which holds this app's own release: no update is left
        // over from an earlier test.
        runBlocking { AppUpdate.check(force = true) }
    }

    /**
     * Moves the clock five seconds on first, so delayed work such as snackbar timeouts and polls
     * runs before the backend goes away.
     */
    @After fun stopBackend() { later(5); backend.stop() }

    /** Signs [phone] in as the app would keep it. */
    fun signIn(phone: String) {
        val d = backend.signIn(phone)
        Session(context).apply {
            // The keys read with getString must be in the sign-in reply or this throws; name and
            // shop name use optString, which gives an empty string when absent.
            accessToken = d.getString("access_token"); refreshToken = d.getString("refresh_token")
            role = d.getString("role"); name = d.optString("name"); shopName = d.optString("shopName")
        }
    }

    /** Opens [cls] with [extras] and waits for its first load. */
    fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, Any>): A {
        val intent = Intent(context, cls)
        // Int values stay Int (LoanTest's "tab"); anything else is stored as its string form.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        // setup() takes the activity through create, start and resume before settle lets its first
        // load arrive.
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle() }
    }

    /** Lets the main looper and the background calls run until nothing is left for a moment. */
    fun settle(ms: Long = 400) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Runs the main looper until [ok] holds (at most ~8 s); false if it never did. */
    fun waitFor(ok: () -> Boolean): Boolean {
        // 400 rounds of idle plus a 20 ms sleep make about 8 s. The condition is checked after
        // each idle and before sleeping, so a condition that already holds returns at once.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return true; Thread.sleep(20) }
        return false
    }

    /** Like [waitFor], also moving the looper's clock 50 ms a round, so animations run (a snackbar coming in, an earlier one leaving). */
    fun waitAnimated(ok: () -> Boolean): Boolean = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ok() }

    /** Moves the looper's clock on (polls that wait between tries). */
    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Every text shown by the activity and any open dialog, one string. */
    fun Activity.shown(): String = buildString {
        // Texts are joined with newlines, so a test can match two neighbouring views at once, as
        // in "25\nkeys left".
        texts(window.decorView, this)
        // A dismissed dialog can still be the latest one, hence the isShowing check.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { texts(it, this) }
    }

    /**
     * Waits, moving the looper's clock on, until [text] is part of what the activity shows; false if
     * it never was. Then lets any snackbar time out: one queued behind another is held only weakly
     * by Material, so a garbage collection could lose the next message.
     */
    fun Activity.shows(text: String) =
        waitAnimated { text in shown() }.also { later(5) }

    private fun texts(v: View, out: StringBuilder) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) out.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    /** The shown view whose text (or description) is [text], in the activity or an open dialog. */
    fun Activity.find(text: String): View? {
        // The dialog is searched first, so its button wins over the same text on the activity
        // behind it, as with a confirm button labelled like the row that opened it.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d -> find(d, text)?.let { return it } }
        return find(window.decorView, text)
    }

    private fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        // Text must match exactly; a content description match also counts, for views without
        // text.
        if ((v is TextView && v.text.toString() == text) || v.contentDescription?.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the view showing [text] (or the nearest clickable parent), once it shows, and lets the looper run. */
    fun Activity.click(text: String) {
        // The result is ignored: if the text never shows, the next line fails with the whole
        // screen in its message.
        waitFor { find(text) != null }
        var v: View? = find(text) ?: throw AssertionError("No \"$text\" on screen:\n${shown()}")
        // Climbs from the matched view to the first ancestor with a click listener; at the root v
        // becomes null and the click fails as not clickable.
        while (v != null && !v.hasOnClickListeners()) {
            // An item of a list (e.g. a dialog's choices) is clicked through its list.
            (v.parent as? AdapterView<*>)?.let { it.performItemClick(v, it.getPositionForView(v), 0); settle(); return }
            v = v.parent as? View
        }
        (v ?: throw AssertionError("\"$text\" is not clickable")).performClick()
        settle()
    }

    /** Types [value] into the field whose hint (or its layout's hint) is [hint], in a dialog first. */
    fun Activity.type(hint: String, value: String) {
        // Dialog root first, so a dialog field is chosen over an activity field with the same
        // hint.
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, window.decorView)
        // A field matches by its own hint or by the hint of any TextInputLayout above it.
        val field = roots.flatMap { fields(it) }.firstOrNull { f ->
            f.hint?.toString() == hint || generateSequence(f.parent) { it.parent }.any { (it as? TextInputLayout)?.hint?.toString() == hint }
        } ?: throw AssertionError("No field \"$hint\"")
        field.setText(value)
    }

    private fun fields(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps [text] where the nearest clickable view handles the tap itself (tabs, chips). */
    fun Activity.tap(text: String) {
        // Unlike click, this needs only isClickable, starting at the matched view itself; first
        // throws if no view up the chain is clickable.
        generateSequence(find(text) ?: throw AssertionError("No \"$text\" on screen:\n${shown()}")) { it.parent as? View }
            .first { it.isClickable }.performClick()
        settle()
    }

    /** Answers the screen the app started for a result (e.g. a picker) with OK and [reply] to its intent. */
    fun Activity.answer(reply: (Intent) -> Intent) {
        val req = shadowOf(this).nextStartedActivityForResult ?: throw AssertionError("Nothing was started for a result")
        // The reply is built from the request's intent, so it can read extras the app put there,
        // such as a file path to fill.
        shadowOf(this).receiveResult(req.intent, Activity.RESULT_OK, reply(req.intent))
        settle()
    }

    /** The activity the app started last. */
    fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    /** A [w]×[h] PNG written to a file, as a picker would hand it back. */
    fun image(w: Int, h: Int): Uri = File(context.cacheDir, "pick-$w-$h.png").apply {
        // The file name carries the size, so two calls with the same size write the same file.
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    /** Answers the picker the app just started with [uri]. */
    fun Activity.pick(uri: Uri) = answer { Intent().setData(uri) }
}
