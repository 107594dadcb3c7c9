package com.zalroren.partner.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalroren.partner.R

/** The in-app JMF opening screen — the branded reveal shown on start. The gold ring
 *  sweeps, the logo pops, and the wordmark rises in, before the curtain lifts.
 *
 *  Lifecycle: [play] runs the choreography; [markReady] says the app's data has settled.
 *  The curtain lifts only once BOTH the choreography time has passed and the data is
 *  ready, then removes itself and calls [onGone]. */
class OpeningCurtain(context: Context) : FrameLayout(context) {

    private val ring = RingView(context)
    private val logo = ImageView(context)
    private val title = text(context, "JMF Partner", TextStyle.DISPLAY, Color.WHITE)
    private val tagline = text(context, "Mobile finance, in your hands", TextStyle.BODY, col(context, R.color.on_ink_muted))

    private var animFinished = false
    private var dataReady = false
    private var onGone: (() -> Unit)? = null

    init {
        setBackgroundColor(col(context, R.color.ink))
        isClickable = true // swallow touches while it's up

        val size = dp(context, 148)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // Logo stack — ring behind, brand mark in the middle (inset so it sits inside the arc).
        val logoStack = FrameLayout(context).apply {
            addView(ring, LayoutParams(size, size))
            logo.setImageResource(R.drawable.jmf_logo_round)
            // A 28dp inset makes the logo 120dp inside the 148dp ring, leaving 14dp on each side
            // for the arc.
            addView(logo, LayoutParams(size - dp(context, 28), size - dp(context, 28), Gravity.CENTER))
        }
        column.addView(logoStack, LinearLayout.LayoutParams(size, size))

        title.gravity = Gravity.CENTER
        column.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 26) })
        tagline.gravity = Gravity.CENTER
        column.addView(tagline, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 6) })

        addView(column, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Initial state — everything held back so [play] can reveal it.
        logo.scaleX = 0.4f; logo.scaleY = 0.4f; logo.alpha = 0f
        // These offsets are what play() animates back to 0, so the text rises into place.
        title.alpha = 0f; title.translationY = dp(context, 24).toFloat()
        tagline.alpha = 0f; tagline.translationY = dp(context, 16).toFloat()
    }

    /** Run the reveal choreography; [onGone] is called once the curtain has lifted. */
    fun play(onGone: () -> Unit) {
        this.onGone = onGone

        // Logo pops in with an overshoot.
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(520).setInterpolator(OvershootInterpolator(1.6f)).start()

        // Gold ring sweeps around.
        ring.draw(760L)

        // Wordmark rises in after.
        title.animate().alpha(1f).translationY(0f).setStartDelay(320)
            .setDuration(420).setInterpolator(DecelerateInterpolator()).start()
        tagline.animate().alpha(1f).translationY(0f).setStartDelay(460)
            .setDuration(420).setInterpolator(DecelerateInterpolator()).start()

        // The last animation, the tagline, ends at 460 + 420 = 880ms; 1150ms gives it about 270ms
        // to settle. The ring takes 760ms and the logo 520ms.
        postDelayed({ animFinished = true; maybeLift() }, 1150)
    }

    /** The app's data has settled. */
    fun markReady() { dataReady = true; maybeLift() }

    private fun maybeLift() {
        // Whichever of the timer or markReady() comes second triggers the lift. If markReady()
        // comes first, the curtain waits for the timer.
        if (!dataReady || !animFinished) return
        animate().alpha(0f).scaleX(1.06f).scaleY(1.06f)
            .setDuration(360).setInterpolator(DecelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                // animFinished is only set inside play(), so onGone is already assigned by the
                // time this runs.
                override fun onAnimationEnd(animation: Animator) {
                    (parent as? ViewGroup)?.removeView(this@OpeningCurtain)
                    onGone?.invoke()
                }
            })
            .start()
    }

    /** Draws the gold arc sweeping around the logo. */
    private class RingView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(context, 4).toFloat()
            strokeCap = Paint.Cap.ROUND
            color = col(context, R.color.gold_light)
        }
        /**
         * Paint(paint) copies stroke width, cap and colour. An alpha of 40 out of 255 makes the
         * full track a dim guide.
         */
        private val faint = Paint(paint).apply { alpha = 40 }
        private val box = RectF()
        private var sweep = 0f

        /**
         * Each call starts a new sweep from 0 to 360 degrees over ms milliseconds.
         */
        fun draw(ms: Long) {
            ValueAnimator.ofFloat(0f, 360f).apply {
                duration = ms
                interpolator = DecelerateInterpolator(1.4f)
                // invalidate() on every frame makes onDraw redraw the arc at its new angle.
                addUpdateListener { sweep = it.animatedValue as Float; invalidate() }
            }.start()
        }

        override fun onDraw(canvas: Canvas) {
            // The stroke is centred on the path, so the box is inset by a full stroke width to
            // keep the 4dp line from clipping at the view edges.
            val pad = paint.strokeWidth
            box.set(pad, pad, width - pad, height - pad)
            canvas.drawOval(box, faint)                       // faint full track
            canvas.drawArc(box, -90f, sweep, false, paint)    // gold arc growing clockwise from the top
        }
    }
}
