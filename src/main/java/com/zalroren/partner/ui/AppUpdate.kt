/*
 * Checks a remote manifest for a newer build of this app and, when one exists, downloads the APK,
 * compares its SHA-256 with the manifest's value and hands it to the system package installer.
 * check() fills the shared available manifest and the checkedAt timestamp. card(), offerOnce() and
 * start() read that manifest, so they do nothing until a check has found an update. Both the
 * manifest and the APK come through fetch(). install() commits a PackageInstaller session whose
 * result arrives as a broadcast to InstallResult.
 */
package com.zalroren.partner.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroren.partner.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * In-app self-update. The update server publishes
 * /agent/partner.apk + /agent/partner-latest.json (version + sha256). On a set
 * interval we check; when newer, we offer an update, download the APK,
 * verify the checksum, and install via PackageInstaller.
 */
object AppUpdate {

    private const val CHECK_EVERY_MS = 30 * 60 * 1000L   // re-check every 30 min
    /**
     * Time of the last fetch attempt; 0 means check() has never run, so the first call always
     * fetches.
     */
    private var checkedAt = 0L
    var available: JSONObject? = null   // non-null when an update exists
        private set

    /** Update-server bases, tried in order, duplicates removed. */
    private val bases: List<String>
        get() = listOf(
            // The server-base setting (api.base, as Api reads it) points it elsewhere, e.g. here.
            (System.getProperty("api.base") ?: "https://app.backend.example").trimEnd('/'),
            "https://mirror.gateway.example",
        ).distinct()

    /** First base that answers with a 2xx body of at most maxBytes returns its bytes; null if none does. */
    private fun fetch(path: String, maxBytes: Int = 40 * 1024 * 1024): ByteArray? {
        for (base in bases) {
            // Any exception for this base (bad URL, timeout, I/O error) becomes null through
            // getOrNull, so the loop moves on to the next base.
            val bytes = runCatching {
                val c = (URL(base + path).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12000; readTimeout = 60000
                }
                try {
                    // A non-2xx answer, or a body over maxBytes, counts as a miss; the size test
                    // runs only after the whole body is read.
                    if (c.responseCode !in 200..299) null
                    else c.inputStream.use { it.readBytes() }.takeIf { it.size <= maxBytes }
                } finally { c.disconnect() }
            }.getOrNull()
            if (bytes != null) return bytes
        }
        return null
    }

    /** Off the main thread: fetch the manifest and record whether an update exists. */
    suspend fun check(force: Boolean = false): JSONObject? = withContext(Dispatchers.IO) {
        // Example: a call without force 10 minutes after the last fetch returns the cached
        // manifest; after 31 minutes, or with force=true, it fetches again.
        if (!force && System.currentTimeMillis() - checkedAt < CHECK_EVERY_MS) return@withContext available
        // The manifest is capped at 64 KiB; unparsable JSON becomes null, just like a failed
        // download.
        val m = fetch("/agent/partner-latest.json", 64 * 1024)
            ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
        // The timestamp is set even when every base failed, so a failed check is also reused for
        // the interval.
        checkedAt = System.currentTimeMillis()
        // An update counts only when versionCode exceeds 33; a missing versionCode reads as 0 and
        // clears available.
        available = m?.takeIf { it.optInt("versionCode") > 33 }
        available
    }

    /** The "Update available" card, or null if up to date. */
    fun card(activity: Screen): View? {
        val m = available ?: return null
        return sheet(activity, 16).apply {
            background = rounded(activity, col(activity, R.color.gold_wash), 18, col(activity, R.color.gold_light))
            addView(text(activity, "Update available", TextStyle.SECTION))
            addView(text(activity, "Acme Agent ${m.optString("versionName")} is ready. " +
                "You have 1.7.2.", TextStyle.MUTED).margins(top = 2))
            addView(button(activity, "Tap to update", ButtonStyle.PRIMARY, R.drawable.ic_refresh) {
                start(activity)
            }.margins(top = 12))
        }.margins(right = 12)
    }

    /** A calm one-time offer when a newer version exists (once per release). */
    fun offerOnce(activity: Screen) {
        val m = available ?: return
        val prefs = activity.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        val code = m.optInt("versionCode")
        // Stores the offered versionCode so each release prompts at most once. It is written
        // before the dialog shows, so choosing Later still counts as offered.
        if (prefs.getInt("offered", 0) == code) return
        prefs.edit().putInt("offered", code).apply()
        MaterialAlertDialogBuilder(activity)
            .setTitle("Update available")
            .setMessage("Acme Agent ${m.optString("versionName")} is ready. Update now to get the latest features and fixes.")
            .setPositiveButton("Update") { _, _ -> start(activity) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun start(act: Screen) {
        val m = available ?: return
        // Non-cancelable; the finally block below dismisses it on success and on every error.
        val progress = MaterialAlertDialogBuilder(act).setTitle("Downloading update")
            .setView(LinearLayout(act).apply {
                setPadding(dp(act, 24), dp(act, 16), dp(act, 24), dp(act, 8))
                addView(ProgressBar(act)); addView(text(act, "About 8 MB. Keep the app open.", TextStyle.MUTED).margins(bottom = 16))
            }).setCancelable(false).show()
        act.safely(false) {
            try {
                // The APK uses fetch's default 40 MiB cap; a null result becomes an error()
                // carrying a message meant for the user.
                val bytes = withContext(Dispatchers.IO) { fetch("/agent/partner.apk") }
                    ?: error("Couldn't download the update. Check the internet and try again.")
                // verify the checksum before trusting it (never install a corrupt/tampered file)
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                val expect = m.optString("sha256")
                // A manifest without sha256 is rejected rather than installed unverified.
                if (expect.isBlank())
                    error("Couldn't verify the update. Try again later.")
                // Case is ignored, so an upper-case digest in the manifest still matches the
                // lower-case %02x output.
                if (!sha.equals(expect, ignoreCase = true))
                    error("The download was damaged. Try again.")
                // A fixed name in the cache dir means each download overwrites the previous one.
                val apk = File(act.cacheDir, "partner-update.apk").apply { writeBytes(bytes) }
                withContext(Dispatchers.IO) { install(act, apk) }
            } finally { progress.dismiss() }
        }
    }

    /** Hand the verified APK to the system installer. */
    private fun install(act: Activity, apk: File) {
        val installer = act.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply { setAppPackageName(act.packageName) }
        // The session id is reused as the PendingIntent request code below, giving each session
        // its own PendingIntent.
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("partner.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // On SDK 31 and later a mutability flag is required; the installer adds status
                // extras to this intent when it sends it.
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val result = PendingIntent.getBroadcast(act, id,
                Intent(act, InstallResult::class.java), flags)
            // Commit returns at once; the outcome arrives later as a broadcast to InstallResult.
            session.commit(result.intentSender)
        }
    }

    /** Receives the installer's session status. */
    class InstallResult : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status extra is treated as a failure.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            when (status) {
                // The system needs the user to confirm. The supplied intent opens that screen, and
                // NEW_TASK is required because it is started from a receiver context.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
                PackageInstaller.STATUS_SUCCESS -> {}
                else -> {
                    // Every other status lands here, with the system's message when one is given.
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    Toast.makeText(context,
                        "Update didn't install: ${msg ?: "unknown reason"}",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
