package com.zalroren.partner.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zalroren.partner.R
import com.zalroren.partner.api.Api
import com.zalroren.partner.api.ApiError
import com.zalroren.partner.api.SignedOut
import com.zalroren.partner.data.Session
import kotlinx.coroutines.launch

/** Shared shell for the pushed screens: a back bar, a title, and a refreshing body. */
abstract class Screen : AppCompatActivity() {

    val api by lazy { Api(this) }
    protected val session by lazy { Session(this) }

    protected lateinit var root: LinearLayout
    protected lateinit var body: LinearLayout
    protected lateinit var swipe: SwipeRefreshLayout
    protected lateinit var footer: FrameLayout
    protected lateinit var bar: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var persistentSlot: LinearLayout
    private lateinit var actionSlot: LinearLayout

    /** Override to false to hide the back button. */
    open val showBack = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view is built, so the lateinit views stay unset on this path.
        // LoginActivity is exempt, otherwise it would redirect to itself forever.
        if (!session.isSignedIn && this !is LoginActivity) {
            toLogin()
            return
        }

        root = vbox().apply { setBackgroundColor(col(R.color.paper)) }

        // top bar: back · title stack · persistent actions · optional trailing action
        bar = hbox().apply {
            setPadding(dp(12), dp(10), dp(12), dp(6))
            if (showBack) addView(
                ImageButton(context).apply {
                    setImageResource(R.drawable.ic_back)
                    background = context.rounded(col(R.color.surface), 12, col(R.color.line))
                    contentDescription = "Back"
                    layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply {
                        marginEnd = dp(12)
                    }
                    setOnClickListener { finish() }
                },
            )
            addView(weight(context.vbox().apply {
                titleView = context.text("", TextStyle.TITLE).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                subtitleView = context.text("", TextStyle.MUTED).apply {
                    visibility = View.GONE
                    maxLines = 1
                }
                addView(titleView)
                addView(subtitleView)
            }, 1f))
            persistentSlot = context.hbox()
            addView(persistentSlot)
            actionSlot = context.hbox()
            addView(actionSlot)
        }
        root.addView(bar)

        body = vbox().apply {
            setPadding(dp(16), dp(8), dp(16), dp(28))
        }
        swipe = SwipeRefreshLayout(this).apply {
            setColorSchemeResources(R.color.ink)
            addView(NestedScrollView(context).apply {
                // Lets short content stretch to the full height so the pull gesture still covers
                // the screen.
                isFillViewport = true
                addView(body, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            })
            setOnRefreshListener { load() }
        }
        // A zero height with weight 1 gives the scroll area all the space between the bar and the
        // footer.
        root.addView(swipe, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Screens with a committal action pin it here, outside the scroll body.
        footer = FrameLayout(this)
        root.addView(footer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        setContentView(root)

        // The keyboard is a window inset like any other: pad root by the system bars and
        // the keyboard so content re-lays out instead of hiding behind it.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // Padding is reset on every inset change, so it shrinks again when the keyboard
            // closes.
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom)
            insets
        }

        // build runs before load, so load can use the actions and footer that build sets up.
        build()
        load()
    }

    /** One-time construction: header actions, persistent views. */
    open fun build() = Unit

    /** Pins [view] to the bottom of the screen, outside the scroll body. */
    fun pinFooter(view: View) {
        // A second call replaces the earlier footer rather than stacking a new one on it.
        footer.removeAllViews()
        footer.setPadding(dp(16), dp(10), dp(16), dp(14))
        footer.setBackgroundColor(col(R.color.surface))
        footer.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /** Add a persistent (non-action-slot) view to the top bar. */
    protected fun addBarAction(view: View) { persistentSlot.addView(view) }

    /** Reload content; called on open and on pull. */
    abstract fun load()

    fun setTitle(title: String, subtitle: String? = null) {
        titleView.text = title
        subtitleView.text = subtitle
        // A null or blank subtitle removes its line so the title sits alone.
        subtitleView.visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** Set the action-slot button — icon + a11y label + handler — replacing any previous one. */
    fun setAction(@DrawableRes icon: Int, description: String, onClick: () -> Unit) {
        actionSlot.removeAllViews()
        actionSlot.addView(
            ImageButton(this).apply {
                setImageResource(icon)
                background = context.rounded(col(R.color.surface), 12, col(R.color.line))
                contentDescription = description
                layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply {
                    marginStart = dp(8)
                }
                setOnClickListener { onClick() }
            },
        )
    }

    fun show(vararg views: View) {
        body.removeAllViews()
        views.forEach { body.addView(it) }
    }

    /** Run a network action with the spinner + error snackbar wired in. */
    fun safely(spinner: Boolean = true, block: suspend () -> Unit) {
        if (spinner) swipe.isRefreshing = true
        lifecycleScope.launch {
            try {
                block()
            } catch (e: SignedOut) {
                toLogin()
            } catch (e: ApiError) {
                say(e.message ?: "Something went wrong")
            } catch (e: Exception) {
                say("Something went wrong: ${e.message}")
            } finally {
                // Runs even when spinner is false, so it also stops a spinner started by a pull.
                swipe.isRefreshing = false
            }
        }
    }

    fun say(message: String) {
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
    }

    fun toLogin() {
        session.clear()
        // Clearing the task stops Back from returning to screens that need a session.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** A section header with an optional trailing view. */
    fun sectionTitle(title: String, trailing: View? = null): LinearLayout =
        hbox().apply {
            setPadding(dp(2), dp(22), dp(2), dp(8))
            addView(weight(context.text(title, TextStyle.SECTION), 1f))
            trailing?.let { addView(it) }
        }

    /** Profile photo with an initials fallback. */
    fun avatar(name: String?, photoUrl: String?, sizeDp: Int = 56,
               tone: Int = R.color.surface, wash: Int = R.color.ink): View {
        // Example: " ada  lovelace king " gives "AL". Only a null name gives "?"; a blank name
        // gives an empty string.
        val initials = name?.trim()?.split(" ")?.filter { it.isNotBlank() }
            ?.take(2)?.joinToString("") { it.first().uppercase() } ?: "?"
        val size = dp(sizeDp)
        val frame = FrameLayout(this).apply {
            background = context.rounded(col(wash), 100)
            // Clips the photo to the outline of the rounded background.
            clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(size, size)
        }
        frame.addView(
            text(initials, TextStyle.STRONG, col(tone)).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
        )
        if (!photoUrl.isNullOrBlank()) {
            val img = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = name
            }
            // Added after the initials so the photo covers them once it loads.
            frame.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Size the bitmap to its destination rather than the source resolution.
            val target = size * 2
            loadSampled(photoUrl, img, target)
        }
        return frame
    }

    /**
     * Decode at the view's own size and cache the result.
     *
     * The sample size is the largest power of two that keeps the shorter side at or
     * above [target] (2× the display size).
     */
    private fun loadSampled(url: String, into: ImageView, target: Int) {
        // A cache hit is applied at once, with no request.
        photoCache.get(url)?.let { into.setImageBitmap(it); return }
        lifecycleScope.launch {
            // With no bytes the ImageView stays empty and the initials underneath remain visible.
            val data = api.bytes(url) ?: return@launch
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            var sample = 1
            // The loop keeps halving while the shorter side would still reach target. Example: a
            // 2000×1500 source with target 112 gives samples 2, 4 and 8 (1500/16 = 93 < 112), so
            // the decode is about 250×187. If the bounds decode fails, the sizes are negative, the
            // sample stays 1 and the full decode below returns null.
            while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(
                data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@launch
            photoCache.put(url, bitmap)
            into.setImageBitmap(bitmap)
        }
    }

    companion object {
        /**
         * The limit is 8 MiB counted in bytes because sizeOf reports byteCount. It lives in the
         * companion, so every screen shares one cache keyed by URL.
         */
        val photoCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }
}
