/*
 * Builds a bottom tab bar from cells added in order, each holding an icon and a label. A cell's
 * index is its position at add time. A tap passes that index to select, which stores selected,
 * repaints every cell and reports the index to onPick. paint is the one place that turns selected
 * into looks. The active cell gets a light background, a larger weight, a visible label and a dark
 * icon, while the rest show only a muted icon.
 */
package com.zalroren.partner.ui

import android.content.Context
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalroren.partner.R

/**
 * Bottom navigation: a pill-shaped bar where the selected destination
 * expands into icon plus label with a colour change, the others collapse
 * to icons alone.
 *
 * The weight/visibility change is animated with AutoTransition, and the
 * selected icon pops with an overshoot.
 */
class NavBar(context: Context, private val onPick: (Int) -> Unit) : FrameLayout(context) {

    private val items = mutableListOf<Item>()
    /**
     * Starts at 0, so the first cell added is drawn as active before any select call; outside code
     * can change it only through select.
     */
    var selected = 0
        private set
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = rounded(context, col(context, R.color.ink), 28)
        setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8))
        elevation = dp(context, 10).toFloat()
    }

    init {
        setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 12))
        // Both flags off let the row draw into this frame's padding instead of being cut at it.
        clipToPadding = false
        clipChildren = false
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 64)))
    }

    private class Item(val root: LinearLayout, val icon: ImageView, val label: TextView)

    fun add(label: String, icon: Int, badge: Boolean = false) {
        /**
         * Read before the item is appended, so it equals the cell's position in both items and
         * row.
         */
        val index = items.size
        val iconView = ImageView(context).apply {
            setImageResource(icon)
            layoutParams = LinearLayout.LayoutParams(dp(context, 22), dp(context, 22))
        }
        val labelView = TextView(context).apply {
            text = label
            textSize = 14f
            typeface = font(context, R.font.bricolage_bold)
            setTextColor(col(context, R.color.ink))
            maxLines = 1
            setPadding(dp(context, 8), 0, 0, 0)
        }
        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 14), 0, dp(context, 14), 0)
            contentDescription = label
            addView(iconView)
            addView(labelView)
            setOnClickListener { select(index, notify = true) }
        }
        /**
         * Zero width with weight 1 lets paint size the cells purely by weight.
         */
        row.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        items += Item(cell, iconView, labelView)
        /**
         * Painting after each add keeps the new cell in line with selected, without animation.
         */
        paint(animate = false)
    }

    fun select(index: Int, notify: Boolean) {
        // Tapping the current tab again with notify only calls onPick again and skips the repaint;
        // with notify false, the same index still repaints.
        if (index == selected && items.isNotEmpty() && notify) { onPick(index); return }
        selected = index
        paint(animate = true)
        if (notify) onPick(index)
    }

    private fun paint(animate: Boolean) {
        if (animate) {
            // The transition has to start before the properties change so it can record the old
            // and new layouts and animate between them.
            TransitionManager.beginDelayedTransition(
                row,
                AutoTransition().apply { setDuration(260L); setInterpolator(DecelerateInterpolator()) },
            )
        }
        items.forEachIndexed { i, item ->
            val active = i == selected
            item.root.background = if (active) rounded(context, col(context, R.color.gold_light), 22) else null
            val lp = item.root.layoutParams as LinearLayout.LayoutParams
            // Example with four cells: the active one gets 1.8 / 4.8 = 37.5% of the row width, and
            // each other cell gets 1 / 4.8 ≈ 20.8%.
            lp.weight = if (active) 1.8f else 1f
            item.label.visibility = if (active) VISIBLE else GONE
            item.icon.setColorFilter(col(context, if (active) R.color.ink else R.color.on_ink_muted))
            item.root.isSelected = active
            if (active && animate) {
                // The icon grows to 1.18 times its size in 120 ms, then the end action springs it
                // back to 1 over 260 ms with an overshoot.
                item.icon.animate().scaleX(1.18f).scaleY(1.18f).setDuration(120).withEndAction {
                    item.icon.animate().scaleX(1f).scaleY(1f)
                        .setInterpolator(OvershootInterpolator(3f)).setDuration(260).start()
                }.start()
            }
        }
        // The weights were changed in place on the existing LayoutParams, so a layout pass is
        // requested to apply them.
        row.requestLayout()
    }
}
