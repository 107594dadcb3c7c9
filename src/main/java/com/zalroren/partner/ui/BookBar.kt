/*
 * Draws a full-width bar split into rounded segments, one per pair: the first value is the color,
 * the second the amount that sets its share of the width. set() keeps only positive amounts,
 * updates the accessibility text and requests a redraw, which onDraw then lays out left to right.
 */
package com.zalroren.partner.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Fixed-height, full-width stacked book strip with round ends. */
class BookBar(context: Context) : View(context) {
    private var parts: List<Pair<Int, Int>> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val gap = context.dp(3).toFloat(); private val radius = context.dp(6).toFloat()

    fun set(parts: List<Pair<Int, Int>>) {
        this.parts = parts.filter { it.second > 0 }
        contentDescription = "Book: " + this.parts.joinToString { "${it.second}" }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, context.dp(14))
    }

    override fun onDraw(canvas: Canvas) {
        val total = parts.sumOf { it.second }
        if (total == 0) {
            paint.color = 0x33FFFFFF; rect.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, paint); return
        }
        // Gaps sit only between segments; e.g. a 300 px view, 3 px gap and amounts 1, 1, 2 leave
        // 294 px, giving 73.5, 73.5 and 147 px.
        val usable = width - gap * (parts.size - 1)
        var x = 0f
        parts.forEach { (color, amt) ->
            val w = usable * amt / total
            paint.color = color
            rect.set(x, 0f, x + w, height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, paint)
            x += w + gap
        }
    }
}
