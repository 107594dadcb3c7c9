/*
 * Lists how-to videos from the retailer videos endpoint as cards, each with a YouTube thumbnail, a
 * number badge, a title and an optional description; tapping a card opens the video. Admin
 * sessions also get a pinned add button and a delete button on each card. Adding and removing both
 * go through a dialog, call the api, and then run load() again, so the list is rebuilt from the
 * server. Each card fetches its own thumbnail in the background and fills it in when it arrives.
 */
package com.zalroren.partner.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.partner.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

class VideosActivity : Screen() {
    /**
     * Only admins get the footer button; other users see no way to add videos.
     */
    override fun build() { if (session.isAdmin) pinFooter(button("Add a video", ButtonStyle.PRIMARY, R.drawable.ic_add) { add() }) }

    override fun load() {
        safely {
            setTitle("How-to videos")
            val array = api.getList("/api/retailer/videos")
            val videos = (0 until array.length()).map { array.getJSONObject(it) }
            // The subtitle holds the count, for example 1 gives "1 video" and 3 gives "3 videos";
            // an empty list gets a null subtitle.
            setTitle("How-to videos", if (videos.isEmpty()) null else "${videos.size} ${if (videos.size == 1) "video" else "videos"}")
            if (videos.isEmpty()) {
                show(emptyState("No videos yet", if (session.isAdmin) {
                    "Add YouTube links that show retailers how to use the app."
                } else {
                    "JMF will add guides here soon."
                }))
                // Leaves the safely block so no cards are shown under the empty state.
                return@safely
            }
            // index + 1 gives 1-based badge numbers; the spread passes the cards as varargs.
            show(*videos.mapIndexed { index, video ->
                card(video, index + 1).margins(bottom = 14)
            }.toTypedArray())
        }
    }

    private fun card(v: JSONObject, n: Int): LinearLayout = vbox().apply {
        background = context.rounded(col(R.color.surface), 20, col(R.color.line))
        clipToOutline = true
        // org.json getString throws when youtube_id is absent, so that video's card is never
        // built.
        val id = v.getString("youtube_id")
        val thumb = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(col(R.color.ink))
            contentDescription = v.str("title")
        }
        val frame = FrameLayout(context).apply {
            addView(thumb, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_play)
                setColorFilter(Color.WHITE)
                // toInt() is needed because this ARGB hex literal is above Int.MAX_VALUE, so
                // Kotlin types it as a Long.
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xCC172A4A.toInt()) }
                setPadding(dp(14), dp(14), dp(14), dp(14))
            }, FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER))
            addView(context.text(n.toString(), TextStyle.STRONG, col(R.color.ink)).apply {
                gravity = Gravity.CENTER
                background = context.rounded(col(R.color.gold_light), 100)
            }, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.TOP or Gravity.START).apply {
                setMargins(dp(12), dp(12), 0, 0)
            })
        }
        // The thumbnail area is a fixed 190dp high and is centre-cropped.
        addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, dp(190)))
        addView(context.hbox().apply {
            setPadding(dp(16), dp(14), dp(10), dp(16))
            addView(context.vbox().apply {
                addView(context.text(v.str("title"), TextStyle.STRONG).apply { textSize = 16f })
                // The description line is added only when str returns a non-null value.
                v.str("description")?.let { addView(context.text(it, TextStyle.MUTED).margins(top = 2)) }
            }.weight(1f))
            if (session.isAdmin) {
                addView(ImageButton(context).apply {
                    setImageResource(R.drawable.ic_delete)
                    setColorFilter(col(R.color.late))
                    background = context.rounded(col(R.color.late_wash), 12)
                    contentDescription = "Remove video"
                    layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
                    setOnClickListener { remove(v) }
                })
            }
        })
        isClickable = true
        setOnClickListener {
            // runCatching stops a crash when no app can handle ACTION_VIEW; the tap then does
            // nothing.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$id"))) }
        }
        // Thumbnail is fetched off the main thread; failures leave the placeholder colour.
        lifecycleScope.launch {
            // lifecycleScope runs on the main dispatcher, so only the download moves to IO, and
            // setImageBitmap runs back on the main thread. Each call to load() starts fresh
            // downloads for every card.
            val bmp = withContext(Dispatchers.IO) {
                runCatching { URL("https://img.youtube.com/vi/$id/hqdefault.jpg").openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            // decodeStream returns null for data it cannot decode, which also leaves the
            // placeholder.
            if (bmp != null) thumb.setImageBitmap(bmp)
        }
    }

    private fun add() {
        val title = EditText(this).apply { hint = "Title, e.g. Financing a phone" }
        val url = EditText(this).apply { hint = "YouTube link" }
        val about = EditText(this).apply { hint = "One line about it (optional)" }
        MaterialAlertDialogBuilder(this).setTitle("Add a video")
            .setView(vbox().apply { setPadding(dp(22), dp(4), dp(22), 0); addView(title); addView(url); addView(about) })
            .setPositiveButton("Add") { _, _ -> safely {
                // Title and url are trimmed but not checked here. A blank description becomes
                // null, and org.json put with null removes the key, so no description is sent.
                val body = JSONObject().put("title", title.text.toString().trim()).put("url", url.text.toString().trim())
                    .put("description", about.text.toString().trim().ifBlank { null })
                // optString returns an empty string when the response has no message.
                say(api.post("/api/retailer/videos", body).optString("message"))
                // Reloads so the new video appears as a card.
                load()
            } }
            .setNegativeButton("Cancel", null).show()
    }

    private fun remove(v: JSONObject) {
        MaterialAlertDialogBuilder(this).setTitle("Remove this video?").setMessage(v.str("title"))
            .setPositiveButton("Remove") { _, _ -> safely { api.delete("/api/retailer/videos/${v.getString("id")}"); say("Video removed"); load() } }
            .setNegativeButton("Cancel", null).show()
    }
}
