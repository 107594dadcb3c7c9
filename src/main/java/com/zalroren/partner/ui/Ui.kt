/*
 * Builds the app's views in code and reads the JSON, money and date values they show. Sizes go
 * through dp() and colours through col(), so screens deal only in dp numbers and resource ids. The
 * layout helpers margins, weight and wrap rewrite a view's LinearLayout params in place and return
 * the view, so calls chain. isoDate does the date parsing for both shortDate and daysUntil, and
 * rupees formats amounts with Indian digit grouping.
 */
package com.zalroren.partner.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.zalroren.partner.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/*
 * View and JSON helpers used by every screen. Each is written once as an extension
 * (`context.text(…)`, `view.margins(…)`, `obj.str(…)`) and once as a top-level form taking the
 * receiver first (`text(context, …)`); the top-level form only hands on. Sizes are in dp.
 */

/** Text styles: size in sp, whether it uses the bold brand face, and the default colour. */
enum class TextStyle(val sp: Float, val bold: Boolean, @ColorRes val color: Int) {
    DISPLAY(30f, true, R.color.ink),
    TITLE(22f, true, R.color.ink),
    SECTION(18f, true, R.color.ink),
    STRONG(15f, true, R.color.ink),
    BODY(15f, false, R.color.ink),
    MUTED(14f, false, R.color.muted),
    SMALL(12f, false, R.color.muted),
}

// ── Units, colours, shapes ──────────────────────────────────────────────

fun Context.dp(n: Int): Int = (n * resources.displayMetrics.density).roundToInt()
fun Context.col(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/** A filled rounded rectangle, with a 1dp [stroke] when given. A [radius] of 100 makes a pill. */
fun Context.rounded(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
    setColor(color)
    // dp rounds to whole pixels: a radius of 12 at density 2.75 becomes 33px.
    cornerRadius = dp(radius).toFloat()
    stroke?.let { setStroke(dp(1), it) }
}

fun font(c: Context, @FontRes id: Int): Typeface? = ResourcesCompat.getFont(c, id)

/**
 * The JvmName is needed because this form and the Context.dp extension would both compile to a
 * static dp(Context, int) in this file's class. Every top-level form below carries one for the
 * same reason.
 */
@JvmName("dpOf") fun dp(c: Context, n: Int) = c.dp(n)
@JvmName("colOf") fun col(c: Context, @ColorRes id: Int) = c.col(id)
@JvmName("roundedOf") fun rounded(c: Context, color: Int, radius: Int, stroke: Int? = null) = c.rounded(color, radius, stroke)

// ── Views ───────────────────────────────────────────────────────────────

/** A vertical stack with [pad] on every side. */
fun Context.vbox(pad: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // One converted value pads all four sides, so vbox(24) gets 24dp all round.
    dp(pad).let { setPadding(it, it, it, it) }
}

/** A horizontal row, children centred vertically. */
fun Context.hbox() = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/** A null [text] shows as empty. [color] is a colour int and overrides the style's. */
fun Context.text(text: String?, style: TextStyle = TextStyle.BODY, color: Int? = null) = TextView(this).apply {
    this.text = text.orEmpty()
    textSize = style.sp
    setTextColor(color ?: col(style.color))
    // Only bold styles change the typeface; the others keep the TextView default.
    if (style.bold) typeface = font(context, R.font.bricolage_bold)
}

fun Context.button(label: String, style: ButtonStyle = ButtonStyle.PRIMARY, @DrawableRes icon: Int? = null, onClick: () -> Unit) =
    MaterialButton(this).apply {
        text = label
        isAllCaps = false
        textSize = 15f
        typeface = font(context, R.font.bricolage_bold)
        // MaterialButton insets its background from the top and bottom by default. Setting both
        // insets to zero lets the visible shape fill the full 48dp minimum height.
        insetTop = 0; insetBottom = 0
        minHeight = dp(48)
        cornerRadius = dp(14)
        // For example, GOLD gives a gold fill with ink text and icon. QUIET and OUTLINE share a
        // transparent fill and differ only in OUTLINE's 1dp border.
        val (fill, ink) = when (style) {
            ButtonStyle.PRIMARY -> col(R.color.ink) to Color.WHITE
            ButtonStyle.GOLD -> col(R.color.gold) to col(R.color.ink)
            ButtonStyle.DANGER -> col(R.color.late) to Color.WHITE
            ButtonStyle.QUIET, ButtonStyle.OUTLINE -> Color.TRANSPARENT to col(R.color.ink)
        }
        backgroundTintList = ColorStateList.valueOf(fill)
        setTextColor(ink)
        if (style == ButtonStyle.OUTLINE) { strokeColor = ColorStateList.valueOf(col(R.color.line)); strokeWidth = dp(1) }
        // The icon takes the same colour as the label, so it follows the style.
        icon?.let {
            setIconResource(it)
            iconTint = ColorStateList.valueOf(ink)
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        }
        setOnClickListener { onClick() }
    }

/** A card: surface fill, rounded, hairline border, [pad] inside. */
fun Context.sheet(pad: Int) = vbox(pad).apply { background = rounded(col(R.color.surface), 18, col(R.color.line)) }

/** A full-width 1dp line for between rows. */
fun Context.divider() = View(this).apply {
    setBackgroundColor(col(R.color.line))
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1))
}

/** A centred title and explanation, with a button when [action] (label to handler) is given. */
fun Context.emptyState(title: String, body: String, action: Pair<String, () -> Unit>? = null) = vbox(24).apply {
    gravity = Gravity.CENTER_HORIZONTAL
    addView(text(title, TextStyle.SECTION).apply { gravity = Gravity.CENTER })
    addView(text(body, TextStyle.MUTED).apply { gravity = Gravity.CENTER }.margins(top = 6))
    // wrap() keeps the button only as wide as its label, so the centred column does not stretch
    // it. margins then only adds the top gap.
    action?.let { (label, go) -> addView(button(label, ButtonStyle.PRIMARY, null, go).wrap().margins(top = 16)) }
}

@JvmName("vboxOf") fun vbox(c: Context, pad: Int = 0) = c.vbox(pad)
@JvmName("hboxOf") fun hbox(c: Context) = c.hbox()
@JvmName("textOf") fun text(c: Context, text: String?, style: TextStyle = TextStyle.BODY, color: Int? = null) = c.text(text, style, color)
@JvmName("buttonOf")
fun button(c: Context, label: String, style: ButtonStyle = ButtonStyle.PRIMARY, @DrawableRes icon: Int? = null, onClick: () -> Unit) =
    c.button(label, style, icon, onClick)
@JvmName("sheetOf") fun sheet(c: Context, pad: Int) = c.sheet(pad)
@JvmName("dividerOf") fun divider(c: Context) = c.divider()
@JvmName("emptyStateOf")
fun emptyState(c: Context, title: String, body: String, action: Pair<String, () -> Unit>? = null) = c.emptyState(title, body, action)

/** A pill label: [tone] text on a [wash] background (both colour resources). */
fun chip(c: Context, label: String, @ColorRes tone: Int, @ColorRes wash: Int): TextView = c.text(label, TextStyle.SMALL, c.col(tone)).apply {
    typeface = font(c, R.font.bricolage_bold)
    background = c.rounded(c.col(wash), 100)
    setPadding(c.dp(10), c.dp(4), c.dp(10), c.dp(4))
    maxLines = 1
}

/**
 * The Standing supplies the label and both colours, so a device's chip always matches its
 * Standing.
 */
fun chip(c: Context, standing: Standing) = chip(c, standing.label, standing.tone, standing.wash)

/**
 * A list row: optional [icon] tile, [title] over [detail], an optional [trailing] view, and a
 * ripple plus [onClick] when given.
 */
fun row(
    c: Context, title: String, detail: String? = null, @DrawableRes icon: Int? = null,
    trailing: View? = null, onClick: (() -> Unit)? = null,
): LinearLayout = c.hbox().apply {
    setPadding(c.dp(8), c.dp(12), c.dp(8), c.dp(12))
    icon?.let {
        addView(ImageView(c).apply {
            setImageResource(it)
            setColorFilter(c.col(R.color.ink))
            background = c.rounded(c.col(R.color.paper), 12)
            c.dp(9).let { p -> setPadding(p, p, p, p) }
            // A 40dp tile with 9dp padding on each side leaves 22dp for the icon image.
            layoutParams = LinearLayout.LayoutParams(c.dp(40), c.dp(40)).apply { marginEnd = c.dp(12) }
        })
    }
    // The title column takes weight 1, so it absorbs whatever width the icon tile and trailing
    // view leave, which pushes the trailing view to the end.
    addView(c.vbox().apply {
        addView(c.text(title, TextStyle.STRONG))
        detail?.let { addView(c.text(it, TextStyle.MUTED)) }
    }.weight(1f))
    // A trailing view keeps its own size if it set one, otherwise it wraps its content.
    trailing?.let {
        // Any start margin the trailing view had is replaced by 8dp.
        addView(it, (it.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            .apply { marginStart = c.dp(8) })
    }
    if (onClick != null) {
        // The ripple comes from the theme's selectableItemBackground and is set only for clickable
        // rows, so rows without onClick show no press feedback.
        val ripple = TypedValue().also { c.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
        setBackgroundResource(ripple.resourceId)
        setOnClickListener { onClick() }
    }
}

/** A fixed vertical gap of [height] dp. */
fun space(c: Context, height: Int) = View(c).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, c.dp(height)) }

/**
 * Adds a "label … value" line to [parent]; a null or blank [value] adds nothing. [mono] sets the
 * value in a selectable monospace face, for account numbers and codes.
 */
fun kv(parent: LinearLayout, label: String, value: String?, mono: Boolean = false) {
    // Because blank values are skipped, callers can pass optional fields straight in without
    // producing empty lines.
    if (value.isNullOrBlank()) return
    val c = parent.context
    parent.addView(c.hbox().apply {
        gravity = Gravity.TOP
        setPadding(0, c.dp(10), 0, c.dp(10))
        // Weights of 1 and 1.4 split the width left after the 12dp gap, giving the label about 42%
        // and the value about 58%; long text wraps within each share.
        addView(c.text(label, TextStyle.MUTED).weight(1f).margins(end = 12))
        addView(c.text(value, TextStyle.STRONG).apply {
            gravity = Gravity.END
            if (mono) { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) }
        }.weight(1.4f))
    })
}

// ── Layout params ───────────────────────────────────────────────────────

/**
 * Sets margins in dp, replacing earlier ones. Positional order is top, bottom, start, end; left and
 * right are absolute. A view without layout params gets full width, wrapped height.
 */
fun <V : View> V.margins(top: Int = 0, bottom: Int = 0, start: Int = 0, end: Int = 0, left: Int = 0, right: Int = 0): V = apply {
    // Only MarginLayoutParams can hold margins. A view that already has them keeps its width,
    // height and any weight.
    val lp = layoutParams as? ViewGroup.MarginLayoutParams ?: LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    // setMargins takes left, top, right and bottom, so every call resets all four; margins(top =
    // 6) also clears a bottom margin set earlier.
    lp.setMargins(context.dp(left), context.dp(top), context.dp(right), context.dp(bottom))
    // Relative margins are only set when asked for, since a set start/end overrides left/right.
    if (start != 0) lp.marginStart = context.dp(start)
    if (end != 0) lp.marginEnd = context.dp(end)
    // Reassigning layoutParams makes the view apply the change and request a new layout.
    layoutParams = lp
}

/** Takes a [w] share of a horizontal row's width. Keeps margins. */
fun <V : View> V.weight(w: Float): V = apply {
    // A width of 0 plus a weight makes LinearLayout share out the row's spare width by weight, so
    // two weight-1 buttons each get half after margins.
    layoutParams = (layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(0, WRAP_CONTENT))
        .also { it.width = 0; it.weight = w }
}

/** Only as wide as its content, with no weight. Keeps margins. */
fun <V : View> V.wrap(): V = apply {
    // The weight has to be cleared because in a horizontal row a weight would still stretch a
    // WRAP_CONTENT view.
    layoutParams = (layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        .also { it.width = WRAP_CONTENT; it.weight = 0f }
}

@JvmName("marginsOf")
fun <V : View> margins(v: V, top: Int = 0, bottom: Int = 0, start: Int = 0, end: Int = 0, left: Int = 0, right: Int = 0) =
    v.margins(top, bottom, start, end, left, right)
@JvmName("weightOf") fun <V : View> weight(v: V, w: Float) = v.weight(w)
@JvmName("wrapOf") fun <V : View> wrap(v: V) = v.wrap()

// ── JSON, money, dates ──────────────────────────────────────────────────

/** The string at [key]; null when the object is null, or the key is missing, JSON null or blank. */
fun JSONObject?.str(key: String): String? =
    this?.takeUnless { it.isNull(key) }?.optString(key)?.takeIf { it.isNotBlank() }

/** The number at [key], also read from a numeric string; 0.0 otherwise. */
fun JSONObject?.num(key: String): Double = when (val v = this?.opt(key)) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull() ?: 0.0
    else -> 0.0
}

/**
 * str reads through optString, so a stored number such as 5 comes back as "5".
 */
@JvmName("strOf") fun str(o: JSONObject?, key: String) = o.str(key)
/**
 * Worked cases for num: " 12.5 " gives 12.5, while "abc", JSON null, a boolean or a missing key
 * give 0.0.
 */
@JvmName("numOf") fun num(o: JSONObject?, key: String) = o.num(key)

/**
 * Indian grouping with the rupee sign: 123456 → "₹1,23,456", 1234.5 → "₹1,234.50". Paise are
 * shown only when there are any.
 */
fun rupees(amount: Number): String {
    // The amount is rounded to whole paise once and its sign is handled separately, so the
    // grouping only sees digits; for example, 1234.5 becomes 123450 paise.
    val paise = (abs(amount.toDouble()) * 100).roundToLong()
    // Trace for 123456: "123" reversed is "321", which chunks into "32" and "1". Joined that gives
    // "32,1", reversed "1,23", and adding ",456" gives "1,23,456".
    val whole = (paise / 100).toString()
    // The last three digits form one group, and every two before them another.
    val grouped = if (whole.length <= 3) whole
        else whole.dropLast(3).reversed().chunked(2).joinToString(",").reversed() + "," + whole.takeLast(3)
    // The minus appears only when something non-zero remains after rounding, so -0.004 prints as
    // "₹0".
    val sign = if (amount.toDouble() < 0 && paise > 0) "-" else ""
    // Paise always print as two digits, so 50 paise shows as ".50", and Locale.US keeps the digits
    // ASCII.
    return sign + "₹" + grouped + if (paise % 100 != 0L) ".%02d".format(Locale.US, paise % 100) else ""
}

/**
 * Reads "yyyy-MM-dd" as a local date, or an ISO date-time ("…T…" or "… …", fractional seconds
 * dropped) in its zone, UTC when it names none. Null when missing or unreadable.
 */
private fun isoDate(s: String?): Date? {
    // Text shorter than a full date is rejected before parsing, and exactly ten characters takes
    // the date-only branch.
    val v = s?.trim()?.takeIf { it.length >= 10 } ?: return null
    return runCatching {
        // Non-lenient parsing rejects an impossible month or day instead of rolling it over. The
        // result is midnight in the device's zone.
        if (v.length == 10) SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(v)
        else {
            // Trace: " 10:15:30.123+05:30" becomes "T10:15:30+05:30", so the zone always starts at
            // index 19.
            val t = v.replace(' ', 'T').replace(Regex("\\.\\d+"), "")
            // "Z" and "+05:30" become "+0000" and "+0530", which pattern Z reads on every API level.
            val zone = t.drop(19).ifEmpty { "Z" }.replace("Z", "+0000").replace(":", "")
            // Any parse failure, including text after the seconds that is not an offset, is caught
            // by runCatching and gives null.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(t.take(19) + zone)
        }
    }.getOrNull()
}

/** "6 Jul 2025" in the device's zone; "" for null or blank, the raw text when unreadable. */
fun String?.shortDate(): String {
    val s = this
    if (s.isNullOrBlank()) return ""
    // Formatting uses the device zone, so 20:00 UTC falls on the next calendar day in a +05:30
    // zone.
    return isoDate(s)?.let { SimpleDateFormat("d MMM yyyy", Locale.US).format(it) } ?: s
}

@JvmName("shortDateOf") fun shortDate(iso: String?) = iso.shortDate()

/** Whole calendar days from today to [iso]: 0 today, 1 tomorrow, negative when past; null when unreadable. */
fun daysUntil(iso: String?): Int? {
    val date = isoDate(iso) ?: return null
    // Both ends are cut to midnight in the device zone, so only calendar days count: from 23:00
    // today to 01:00 tomorrow gives 1, not 0.
    fun midnight(d: Date) = Calendar.getInstance().apply {
        time = d
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // Rounding absorbs the hour a daylight-saving change adds or removes.
    return ((midnight(date) - midnight(Date())) / 86_400_000.0).roundToInt()
}
