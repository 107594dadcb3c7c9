/*
 * Loads one device's setup data from the API and draws it in two regions: a code box at the top
 * and a content area below the tabs for the chosen route. build lays out the code box, the tabs
 * and the content area in that order, and load delegates to fetch without reprovisioning. fetch
 * stores the response in data and redraws both regions. Selecting a tab only changes route and
 * redraws the content area from the cached data, with no new request. The confirm dialog's
 * positive button refetches with reprovisioning, so both regions are rebuilt around the new code.
 */
package com.zalroren.partner.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.zalroren.partner.R
import org.json.JSONObject

/**
 * Set up the phone.
 *
 * Shows the enrolment code (or a way to make a new one) above three setup routes,
 * one per tab: Wireless ADB, scan to install, and QR setup.
 */
class SetupActivity : Screen() {

    /**
     * The !! throws if the launching intent has no "id" extra; the first read happens when fetch
     * builds the request path.
     */
    private val deviceId by lazy { intent.getStringExtra("id")!! }

    /**
     * Last setup response; null until a fetch assigns it, and both render methods return early
     * while it is null.
     */
    private var data: JSONObject? = null
    /**
     * Index of the selected tab, matching the tab order below: 0 Wireless ADB, 1 scan to install,
     * 2 QR setup.
     */
    private var route = 0

    private val content by lazy { vbox() }
    private val codeBox by lazy { vbox() }

    override fun build() {
        setTitle("Set up phone")

        val tabs = TabLayout(this).apply {
            setBackgroundColor(col(R.color.paper))
            setSelectedTabIndicatorColor(col(R.color.ink))
            setTabTextColors(col(R.color.muted), col(R.color.ink))
            tabMode = TabLayout.MODE_FIXED
            listOf("Wireless ADB", "Scan to install", "QR setup").forEach { addTab(newTab().setText(it)) }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(t: TabLayout.Tab) { route = t.position; renderRoute() }
                override fun onTabUnselected(t: TabLayout.Tab) {}
                override fun onTabReselected(t: TabLayout.Tab) {}
            })
        }

        // codeBox sits above the tabs so the enrolment code stays visible whichever route is
        // selected.
        show(codeBox, margins(tabs, 14, 8), content)
    }

    override fun load() = fetch(reprovision = false)

    /**
     * reprovision=true sends "reprovision" as "1"; otherwise the map holds null for that key.
     */
    private fun fetch(reprovision: Boolean) {
        safely {
            data = api.getData(
                "/api/device-agent/devices/$deviceId/setup",
                mapOf("reprovision" to if (reprovision) "1" else null)
            )

            // The customer name is passed only when the response has a "device" object containing
            // it; otherwise the second argument is null.
            setTitle("Set up phone", data!!.optJSONObject("device")?.str("customerName"))
            renderCode()
            // route is not reset here, so after a refetch the same tab's content is redrawn with
            // the new data.
            renderRoute()
        }
    }

    // ── Enrolment code (always visible) ───────────────────────────────────────

    private fun renderCode() {
        val d = data ?: return
        // Clearing first makes a refetch replace the card instead of stacking a second one under
        // it.
        codeBox.removeAllViews()
        val code = d.str("enrolmentCode")

        codeBox.addView(vbox(20).apply {
            background = rounded(col(R.color.ink), 24)

            // A null code is read as the phone already being linked, which shows the set-up-again
            // branch instead.
            if (code != null) {
                addView(text("Enrolment code", TextStyle.MUTED, col(R.color.on_ink_muted)))
                // Groups the code in fours for reading, e.g. "ABCD1234XY" becomes "ABCD 1234 XY";
                // the last group may be shorter.
                addView(text(code.chunked(4).joinToString(" "),
                    TextStyle.DISPLAY, col(R.color.gold_light)).apply {
                    letterSpacing = 0.08f
                    setTextIsSelectable(true)
                }.margins(top = 6))
                // Falls back to 24 hours when the response has no expiresInHours.
                addView(margins(text("The customer types this into the Brightlink app to link the phone. " +
                        "It works once and expires in ${d.optInt("expiresInHours", 24)} hours.",
                    TextStyle.MUTED, col(R.color.on_ink_muted)), top = 8))
            } else {
                addView(text("This phone is already set up", TextStyle.TITLE, Color.WHITE))
                addView(margins(text("The Brightlink app on it is linked and working. Only set it up " +
                        "again if the phone was reset or the app was removed.",
                    TextStyle.MUTED, col(R.color.on_ink_muted)), top = 6))
                // The button only opens a confirmation; nothing is sent until "Make new code" is
                // pressed.
                addView(margins(button("Set up again with a new code", ButtonStyle.GOLD) {
                    MaterialAlertDialogBuilder(this@SetupActivity)
                        .setTitle("Set up again?")
                        .setMessage("The phone's current link stops working straight away. " +
                            "The customer must enter the new code before you can lock or unlock it again.")
                        .setPositiveButton("Make new code") { _, _ -> fetch(reprovision = true) }
                        .setNegativeButton("Cancel", null)
                        .show()
                }, top = 14))
            }
        })

        // Anything stopping setup from finishing.
        d.optJSONArray("blockers")?.takeIf { it.length() > 0 }?.let { blockers ->
            codeBox.addView(margins(sheet(14).apply {
                // The blocker sheet is added only when the array exists and has at least one
                // entry, each shown as its own line.
                background = rounded(col(R.color.late_wash), 18)
                addView(text("Setup can't finish yet", TextStyle.STRONG, col(R.color.late)))
                for (i in 0 until blockers.length()) addView(text(blockers.getString(i), TextStyle.MUTED))
            }, top = 12))
        }
    }

    // ── The three routes ──────────────────────────────────────────────────────

    private fun renderRoute() {
        val d = data ?: return
        // Only the route area is cleared, so switching tabs leaves the code box untouched.
        content.removeAllViews()

        // A missing section becomes an empty object, so each renderer still draws its headings
        // with no notes, steps or QR. A route outside 0 to 2 leaves the area empty.
        when (route) {
            0 -> renderAdb(d.optJSONObject("wirelessAdb") ?: JSONObject())
            1 -> renderInstall(d.optJSONObject("installActivate") ?: JSONObject())
            2 -> renderBootstrap(d.optJSONObject("bootstrap") ?: JSONObject())
        }
    }

    /**
     * available picks both the wash colour and the heading: true gives the ok colours with "Gives
     * full control", false gives the due colours with "Limited".
     */
    private fun note(r: JSONObject, available: Boolean): LinearLayout = sheet(14).apply {
        background = rounded(col(if (available) R.color.ok_wash else R.color.due_wash), 16)
        addView(text(if (available) "Gives full control" else "Limited",
            TextStyle.STRONG, col(if (available) R.color.ok else R.color.due)))
        r.str("statusNote")?.let { addView(margins(text(it, TextStyle.MUTED), top = 4)) }
    }

    /**
     * Without a "steps" array the sheet is returned empty; otherwise each entry gets a number
     * badge counting from 1, so index 0 shows "1".
     */
    private fun steps(r: JSONObject): LinearLayout = sheet(14).apply {
        r.optJSONArray("steps")?.let { s ->
            for (i in 0 until s.length()) addView(hbox().apply {
                gravity = Gravity.TOP
                setPadding(0, dp(6), 0, dp(6))
                addView(text("${i + 1}", TextStyle.STRONG, col(R.color.ink)).apply {
                    gravity = Gravity.CENTER
                    // A 100 corner radius on the 26dp square turns the badge into a circle.
                    background = rounded(col(R.color.gold_wash), 100)
                    layoutParams = LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(12) }
                })
                // Weight 1 lets the step text take the width left after the badge and wrap there.
                addView(weight(text(s.getString(i), TextStyle.BODY), 1f))
            })
        }
    }

    private fun renderAdb(r: JSONObject) {
        content.addView(note(r, available = true))

        content.addView(sectionTitle("Steps"))
        content.addView(steps(r))

        // Copyable commands.
        content.addView(sectionTitle("Commands"))
        val commands = r.optJSONArray("commands")
        content.addView(sheet(10).apply {
            commands?.let { c ->
                for (i in 0 until c.length()) {
                    val cmd = c.getJSONObject(i)
                    // The divider goes only between commands, never above the first one.
                    if (i > 0) addView(divider())
                    addView(hbox().apply {
                        setPadding(dp(4), dp(10), 0, dp(10))
                        addView(weight(vbox().apply {
                            addView(text(cmd.str("cmd"), TextStyle.BODY).apply {
                                typeface = Typeface.MONOSPACE
                                textSize = 13f
                                setTextIsSelectable(true)
                            })
                            cmd.str("note")?.let { addView(margins(text(it, TextStyle.SMALL), top = 2)) }
                        }, 1f))
                        addView(wrap(button("Copy", ButtonStyle.QUIET) {
                            // A command object without "cmd" copies an empty string.
                            copy(cmd.str("cmd") ?: "")
                        }))
                    })
                }
            }
        })
    }

    private fun renderInstall(r: JSONObject) {
        content.addView(note(r, available = false))

        // With no url, an empty state replaces the QR, but the steps are still drawn below it.
        r.str("url")?.let { url ->
            content.addView(margins(qr(url, caption = "Scan with the customer's phone camera"), top = 12))
        } ?: content.addView(emptyState("Not available", "The download link is not configured on the server."))

        content.addView(sectionTitle("Steps"))
        content.addView(steps(r))
    }

    private fun renderBootstrap(r: JSONObject) {
        content.addView(sheet(14).apply {
            background = rounded(col(R.color.late_wash), 16)
            // Only the exact status "blocked" shows the blocked heading; any other value, or none,
            // shows "Available". Both use the late colours.
            addView(text(
                if (r.str("status") == "blocked") "Usually blocked on new phones" else "Available",
                TextStyle.STRONG, col(R.color.late)))
            r.str("statusNote")?.let { addView(margins(text(it, TextStyle.MUTED), top = 4)) }
        })

        // Without a qrPayload no QR is drawn, leaving only the status sheet and the steps.
        r.str("qrPayload")?.let { payload ->
            content.addView(margins(
                qr(payload, caption = "On a factory-reset phone, tap the welcome screen 6 times, then scan"),
                top = 12))
        }

        content.addView(sectionTitle("Steps"))
        content.addView(steps(r))
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private fun qr(payload: String, caption: String): LinearLayout = sheet(16).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        // The same value sets the QR matrix, the bitmap and the image view, so each module maps to
        // bitmap pixels with no rescaling.
        val size = dp(260)
        // A margin of 1 keeps the quiet zone around the symbol narrow, and UTF-8 lets non-ASCII
        // payloads encode.
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"))
        // RGB_565 is enough because only black and white pixels are written.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        // This sets size × size pixels one by one; at 260dp this is repeated on every render of a
        // route that shows a QR.
        for (x in 0 until size) for (y in 0 until size)
            bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        addView(ImageView(context).apply {
            setImageBitmap(bmp)
            contentDescription = "Setup QR code"
            layoutParams = LinearLayout.LayoutParams(size, size)
        })
        addView(margins(text(caption, TextStyle.MUTED).apply { gravity = Gravity.CENTER },
            top = 10))
    }

    /**
     * The clip is labelled "command" and holds plain text, and say is called after the clipboard
     * is set.
     */
    private fun copy(value: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("command", value))
        say("Copied")
    }
}
