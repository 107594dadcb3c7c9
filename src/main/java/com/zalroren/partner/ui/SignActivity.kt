/*
 * Collects a drawn signature and hands it back as a PNG file. Contract puts the title, signer,
 * target path and remember offer into intent extras, and build() lays out the pad, the switch and
 * the Clear and Done buttons. Done writes the pad's bitmap to that path and returns the path with
 * the switch state. Pad keeps every stroke in one Path, which the screen and the saved bitmap both
 * draw with the same paint. The bitmap is at least 1×1, so a pad that has not been measured still
 * produces one.
 */
package com.zalroren.partner.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.material.materialswitch.MaterialSwitch
import com.zalroren.partner.R
import java.io.File

/** A signature pad: the drawn signature is written as PNG to the file it is given. */
class SignActivity : Screen() {

    /** Hands the signer in and the saved file back; backing out gives null. */
    class Contract : ActivityResultContract<Contract.Input, Contract.Output?>() {
        /** [offerRemember] shows a switch to keep this signature for next time. */
        class Input(val title: String, val signer: String, val file: File, val offerRemember: Boolean = false)
        class Output(val file: File, val remember: Boolean)

        override fun createIntent(context: Context, input: Input) = Intent(context, SignActivity::class.java)
            .putExtra("title", input.title).putExtra("signer", input.signer)
            .putExtra("file", input.file.path).putExtra("offerRemember", input.offerRemember)

        /**
         * Only RESULT_OK with an intent gives an Output, and only done() sets that. Backing out
         * leaves the default cancelled result, so the caller gets null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Output? =
            if (resultCode != Activity.RESULT_OK || intent == null) null
            else Output(File(intent.getStringExtra("file")!!), intent.getBooleanExtra("remember", false))
    }

    private lateinit var pad: Pad
    private lateinit var remember: MaterialSwitch

    /**
     * pad and remember are created here and read by load() and done(), so build() has to run
     * before them or the lateinit fields throw.
     */
    override fun build() {
        setTitle(intent.getStringExtra("title") ?: "Signature", intent.getStringExtra("signer"))
        pad = Pad(this).apply {
            background = rounded(context, Color.WHITE, 12, col(R.color.line))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(this@SignActivity, 260))
        }
        remember = MaterialSwitch(this).apply {
            text = "Remember my signature for next time"
            visibility = if (intent.getBooleanExtra("offerRemember", false)) View.VISIBLE else View.GONE
        }
        pinFooter(hbox(this).apply {
            addView(weight(button(this@SignActivity, "Clear", ButtonStyle.OUTLINE) { pad.clear() }, 1f).margins(right = 8))
            addView(weight(button(this@SignActivity, "Done", ButtonStyle.PRIMARY) { done() }, 1f))
        })
    }

    override fun load() {
        swipe.isEnabled = false
        show(text(this, "Sign inside the box", TextStyle.MUTED).margins(bottom = 8), pad, remember)
    }

    private fun done() {
        // An untouched or cleared pad writes no file and sets no result; the user only sees a
        // prompt.
        if (pad.empty) { say("Sign inside the box first"); return }
        val file = File(intent.getStringExtra("file")!!)
        // mkdirs lets the target sit in a folder that does not exist yet, and use closes the
        // stream even if compress throws. PNG is lossless, so the quality of 100 has no effect.
        file.parentFile?.mkdirs()
        file.outputStream().use { pad.bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(RESULT_OK, Intent().putExtra("file", file.path).putExtra("remember", remember.isChecked))
        finish()
    }

    /** Records the finger's strokes and draws them in ink. */
    class Pad(context: Context) : View(context) {
        /**
         * Each ACTION_DOWN starts a new subpath with moveTo, so separate strokes are not joined by
         * a line.
         */
        private val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getColor(R.color.ink); style = Paint.Style.STROKE
            strokeWidth = dp(context, 3).toFloat(); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        var empty = true
            private set

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                // The scrolling body would take a downward stroke for a scroll; the pad keeps it.
                MotionEvent.ACTION_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); path.moveTo(e.x, e.y) }
                // UP also draws to its own point, so even a tap with no drag marks the pad as
                // signed.
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> { path.lineTo(e.x, e.y); empty = false }
            }
            invalidate()
            // Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events that
            // follow.
            return true
        }

        override fun onDraw(canvas: Canvas) { canvas.drawPath(path, paint) }

        fun clear() { path.reset(); empty = true; invalidate() }

        /** The signature in ink on white, at the pad's size. */
        fun bitmap(): Bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { Canvas(it).apply { drawColor(Color.WHITE); drawPath(path, paint) } }
    }
}
