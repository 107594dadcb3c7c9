/*
 * Runs the app's main screen as one activity with four tabs. It fetches the device list, finance
 * metrics, an optional retailer summary, the admin-only retailer roster and, when needed, the
 * customer list into fields, and render redraws whichever tab is current from those fields without
 * fetching anything itself. Status filters, searches and the week strip all work on the cached
 * lists in memory. build must run before load and onResume, because the tab bar, bell badge and
 * curtain it creates are what those later calls update, and onResume reloads only after a first
 * load has set metrics. The Loans and Customers tabs both write into listBox, so typing in a
 * search box redraws only the list of the tab that built it last.
 */
package com.zalroren.partner.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.zalroren.partner.PushReg
import com.zalroren.partner.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The main screen: Home, Loans, Customers and Settings (or Admin) tabs.
 *
 * Devices are fetched in one call and filtered locally.
 */
class MainActivity : Screen() {

    /**
     * The declaration order must match the order in which build adds the NavBar items, because the
     * nav callback maps an index with Tab.values()[i] and openLoans and the Customers tile select
     * tabs by ordinal.
     */
    private enum class Tab { HOME, LOANS, CUSTOMERS, MORE }

    /**
     * The current tab. render dispatches on it, and load fetches customers only when it is
     * CUSTOMERS.
     */
    private var tab = Tab.HOME
    /**
     * Holds the device rows from the last load, with at most the 500 the request asks for. Every
     * count on Home, the Loans list and its chips, and the week strip are worked out from this
     * list alone.
     */
    private var devices = emptyList<JSONObject>()
    /**
     * Stays null until a load gets past the devices and metrics fetches, and onResume and
     * checkForUpdate use that as their test that the dashboard has loaded. When it is null, the
     * Home book tiles show zeros.
     */
    private var metrics: JSONObject? = null
    /**
     * Null when the summary fetch failed. Each read of it falls back to 0 for key counts, pending
     * requests, support messages and the stock tiles.
     */
    private var summary: JSONObject? = null
    /** The retailer roster, loaded for admins only. */
    private var retailers = emptyList<JSONObject>()
    /**
     * An empty list makes the nav callback fetch again, so a retailer with no customers triggers a
     * fetch every time the Customers tab is opened.
     */
    private var customers = emptyList<JSONObject>()
    /**
     * Kept across redraws so that rebuilding the Loans tab refills its search box with the same
     * text.
     */
    private var loanQuery = ""
    /**
     * Kept across redraws so that rebuilding the Customers tab refills its search box with the
     * same text.
     */
    private var customerQuery = ""
    /** The filter the Loans tab opens on. Null is all. */
    private var loanFilter: String? = null

    /**
     * Assigned in build. onResume checks isInitialized before it relies on this field.
     */
    private lateinit var nav: NavBar
    /**
     * The box that the current list tab draws its rows into. renderLoans and renderCustomers each
     * replace it, so it points at whichever of the two tabs rendered last.
     */
    private var listBox: LinearLayout? = null
    /**
     * This is the top-level screen, so the header has no back button.
     */
    override val showBack = false

    /** The opening curtain; shown once per process and marked ready after a load. */
    private var curtain: OpeningCurtain? = null
    /**
     * Null until build creates the dot, so onResume skips the badge refresh before then.
     */
    private var alertBadge: TextView? = null

    /** Colour of each standing on the Home board. */
    private val boardTone = mapOf(
        Standing.LOCKED to 0xFFF04438.toInt(),
        Standing.LATE to 0xFFFB6514.toInt(),
        Standing.DUE to 0xFFF2C94C.toInt(),
        Standing.SETUP to 0xFF98A2B3.toInt(),
        Standing.OK to 0xFF32D583.toInt(),
        Standing.CLOSED to 0xFF475467.toInt()
    )

    /**
     * Runs the alert query and sets the dot on the bell from its result. Only rows whose severity
     * is "alert" are counted, and the request asks for at most 200 rows. For example, 12 counted
     * alerts show "9+", 3 show "3", and 0 or a failed request hide the dot.
     */
    private fun updateAlertBadge() {
        safely(false) {
            // Counts alerts raised since the list was last opened; any failure shows none.
            val count = runCatching {
                // The since parameter is sent only when a last-seen value exists. Without one, the
                // request asks for the newest rows, whatever their age.
                val since = session.lastAlertSeen?.let { mapOf("since" to it) } ?: emptyMap()
                // Adding the two maps keeps the since entry and adds limit. If both maps had the
                // same key, the right-hand map would win, but here they never share one.
                val rows = api.getList("/api/device-finance/alerts", since + mapOf("limit" to "200"))
                (0 until rows.length()).count { rows.getJSONObject(it).str("severity") == "alert" }
            }.getOrDefault(0)
            alertBadge?.let { view ->
                if (count > 0) {
                    // The dot is an 18dp circle, so counts above nine are capped at the
                    // two-character label "9+".
                    view.text = if (count > 9) "9+" else count.toString()
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sets up the tab bar, the bell with its badge, the opening curtain, push registration and the
     * notification permission request. It fetches no rows itself, apart from the badge count.
     */
    override fun build() {
        body.setPadding(dp(16), dp(8), dp(16), dp(16))

        // The callback turns the tapped index into a Tab. Only a Customers tab with no cached
        // customers triggers a fetch (loadCustomers). Every other choice redraws the cached data
        // with the fade-in.
        nav = NavBar(this) { i ->
            tab = Tab.values()[i]
            if (tab == Tab.CUSTOMERS && customers.isEmpty()) loadCustomers() else render(animate = true)
        }.apply {
            add("Home", R.drawable.ic_home)
            add("Loans", R.drawable.ic_list)
            add("Customers", R.drawable.ic_people)
            // The fourth item is always Tab.MORE. Only its label depends on the admin flag, and
            // renderMore picks its content the same way.
            add(if (session.isAdmin) "Admin" else "Settings", R.drawable.ic_more)
        }
        root.addView(nav)

        // The bell, with a badge counting new alerts.
        val wrap = FrameLayout(this).apply {
            // A fixed 44dp frame holds both the bell and its badge, so the badge can overlap the
            // bell's corner instead of sitting beside it.
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        }
        val bell = ImageButton(wrap.context).apply {
            setImageResource(R.drawable.ic_bell)
            background = rounded(context, col(R.color.surface), 12, col(R.color.line))
            contentDescription = "Notifications"
            layoutParams = FrameLayout.LayoutParams(dp(44), dp(44))
            setOnClickListener {
                startActivity(Intent(context, NotificationsActivity::class.java))
            }
        }
        wrap.addView(bell)
        val dot = text(wrap.context, "", TextStyle.SMALL).apply {
            setTextColor(Color.WHITE)
            textSize = 10f
            gravity = Gravity.CENTER
            background = rounded(context, col(R.color.locked), 100)
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(dp(18), dp(18)).apply {
                // END or TOP places the dot in the top-end corner of the 44dp frame, over the
                // bell's corner.
                gravity = Gravity.END or Gravity.TOP
            }
        }
        // Kept in a field so that updateAlertBadge can change it later from onResume as well as
        // from here.
        alertBadge = dot
        wrap.addView(dot)
        addBarAction(wrap)
        // The first badge count. onResume repeats it each time the user returns.
        updateAlertBadge()

        // The flag lives in the companion, so it outlives this activity instance. It is set before
        // the curtain plays, so a second build in the same process, such as after a recreation,
        // never adds another curtain.
        if (!curtainShown) {
            curtainShown = true
            val shield = OpeningCurtain(this)
            (window.decorView as ViewGroup).addView(shield, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The callback given to play clears the field. After that, load's finally block finds
            // no curtain to mark ready.
            shield.play {
                curtain = null
            }
            // Stored so that the first load can call markReady on it once the data is in, or once
            // the fetch has failed.
            curtain = shield
        }

        // PushReg.register runs on every build, not only on the first launch.
        PushReg.register(this)

        // Ask for the notification permission on Android 13 and later; a failure to ask is ignored.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            // The request code 91 is not read anywhere in this class, and runCatching absorbs any
            // exception the request throws, so the screen draws whether or not the prompt appears.
            runCatching { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 91) }
        }
    }

    override fun onResume() {
        // The superclass hook must run first. Android requires every onResume override to call it.
        super.onResume()
        // A refresh runs only after build() has set up nav and a load has fetched the metrics, so
        // an empty book reloads too when the user comes back.
        if (::nav.isInitialized && metrics != null) load()
        // The badge refreshes on every return, for example after the alerts list has been opened.
        if (alertBadge != null) updateAlertBadge()
        // The update check runs on every resume. Its coroutine is tied to lifecycleScope, so it is
        // cancelled if the activity is destroyed.
        checkForUpdate()
    }

    /** Checks for a newer build and offers it. */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // Read before the check, so the code can tell whether this check is the one that first
            // found an update.
            val alreadyKnown = AppUpdate.available != null
            // Any exception from the check counts as no update, in the same way as a null result.
            val fresh = runCatching { AppUpdate.check() }.getOrNull()
            // When no update is found, the coroutine ends without a redraw or an offer.
            if (fresh == null) return@launch
            // Redraw Home when the update card is new and the dashboard has loaded.
            if (!alreadyKnown && tab == Tab.HOME && metrics != null) render(animate = false)
            // Runs whether or not Home was just redrawn, so it runs on every resume that finds an
            // update.
            AppUpdate.offerOnce(this@MainActivity)
        }
    }

    /**
     * Fetches the device list and then the metrics. A failure in either leaves the try and skips
     * the render. The summary, and for admins the roster, are fetched next, but a failure there
     * leaves that part empty and the screen still draws. Customers are refreshed only while their
     * tab is showing.
     */
    override fun load() {
        safely {
            try {
                // At most 500 rows are requested. Phones beyond those never show up in any total,
                // chip count or list on this screen.
                val rows = api.getList("/api/device-finance/devices", mapOf("limit" to "500"))
                // devices is replaced before metrics is fetched. If the metrics call then throws,
                // the new device list sits next to the old metrics and nothing is redrawn.
                devices = (0 until rows.length()).map { rows.getJSONObject(it) }
                metrics = api.getData("/api/device-finance/metrics")
                // Optional: without the summary there is just no key count.
                summary = runCatching { api.getData("/api/retailer/summary") }.getOrNull()
                // Optional too: a failure leaves the roster empty.
                if (session.isAdmin) {
                    // Reassigned only for admins. A retailer's roster stays the empty list it
                    // started as.
                    retailers = runCatching {
                        val list = api.getList("/api/retailer/retailers")
                        (0 until list.length()).map { list.getJSONObject(it) }
                    }.getOrElse { emptyList() }
                }
                // On the Customers tab, a reload also refreshes the customer list. On other tabs
                // the cached list stays as it was until that tab fetches it.
                if (tab == Tab.CUSTOMERS) customers = fetchCustomers()
                // A reload redraws without the fade, so refreshing does not flash the content.
                render(animate = false)
            } finally {
                // Whatever became of the data, the curtain comes off.
                curtain?.markReady()
            }
        }
    }

    /**
     * Called when the Customers tab is opened with no cached customers. The fade-in runs only
     * after the fetch, so the tab appears once with its data.
     */
    private fun loadCustomers() {
        safely {
            customers = fetchCustomers()
            render(animate = true)
        }
    }

    /**
     * Turns the JSON array into a list of rows in their original order. It throws when the request
     * fails, and load and loadCustomers let that propagate.
     */
    private suspend fun fetchCustomers(): List<JSONObject> {
        val rows = api.getList("/api/retailer/customers")
        return (0 until rows.length()).map { rows.getJSONObject(it) }
    }

    /**
     * Pull-to-refresh is switched back on before each tab draws, because renderMore switches it
     * off. renderMore runs after this line, so the More tab is the one tab that ends with it
     * disabled.
     */
    private fun render(animate: Boolean) {
        swipe.isEnabled = true
        when (tab) {
            Tab.HOME -> renderHome()
            Tab.LOANS -> renderLoans()
            Tab.CUSTOMERS -> renderCustomers()
            Tab.MORE -> renderMore()
        }
        // The body is set transparent and 14dp lower, then slides up and fades in over 220 ms.
        if (animate) {
            body.alpha = 0f
            body.translationY = dp(14).toFloat()
            body.animate().alpha(1f).translationY(0f).setDuration(220).start()
        }
    }

    /**
     * Builds Home from devices, metrics, summary and retailers in a fixed order: an update card if
     * there is one, the hero, the keys card, the count tiles, the two action buttons, any safety
     * alerts, the week strip, the work list, the book tiles and, for admins, the top retailers.
     * Most taps here lead into the Loans tab with a filter preset.
     */
    private fun renderHome() {
        // Fallback names shown when the session has no shop name or user name.
        val shopName = session.shopName ?: "Acme Partner"
        val greeting = if (session.isAdmin) "Super admin, every retailer"
                       else "Hello, ${session.name ?: "there"}"
        setTitle(shopName, greeting)
        // The header action reloads everything with load, not only the Home tab.
        setAction(R.drawable.ic_refresh, "Refresh") { load() }

        // Groups each device under its standing once, so the bar, the legend and the Collect EMI
        // choice can all read counts from the same map through countOf.
        val byStanding = devices.groupBy { Standing.of(it) }
        // The overdue total is summed over all devices, whatever their standing.
        val overdueTotal = devices.sumOf { it.num("overdueAmount") }
        // Counts customers, not phones. For example, overdue rows with customerId A, A and B give
        // 2. Rows with no customerId all count together as one.
        val overdueCount = devices.filter { it.num("overdueAmount") > 0 }.map { it.str("customerId") }.distinct().size
        // Null when the summary failed or has no devices object. Each stock tile then shows 0.
        val stock = summary?.optJSONObject("devices")

        // The hero card: date, overdue total and the whole book coloured by standing.
        val hero = vbox(this, 20).apply {
            background = rounded(context, col(R.color.ink), 24)
            // Today's date, written in English with a US locale whatever the device language is.
            addView(text(context, SimpleDateFormat("EEEE, d MMMM", Locale.US).format(Date()), TextStyle.MUTED, col(R.color.on_ink_muted)))
            addView(text(context, if (overdueTotal > 0) rupees(overdueTotal) else "Nothing overdue", TextStyle.DISPLAY, Color.WHITE).margins(10))
            // The first matching case wins. Anything overdue comes first, then an empty book, and
            // otherwise everyone is up to date. One overdue customer reads "overdue from 1
            // customer".
            val detail = when {
                overdueTotal > 0 -> "overdue from $overdueCount ${if (overdueCount == 1) "customer" else "customers"}"
                devices.isEmpty() -> "Finance your first phone to get started"
                else -> "Every customer is paid up to date"
            }
            addView(text(context, detail, TextStyle.BODY, col(R.color.on_ink_muted)).margins(4))
            // This list fixes the order of both the bar segments and the legend cells, and each
            // colour comes from boardTone.
            val states = listOf(Standing.LOCKED, Standing.LATE, Standing.DUE, Standing.SETUP, Standing.OK, Standing.CLOSED)
            addView(BookBar(context).apply {
                set(states.map { boardTone.getValue(it) to countOf(byStanding, it) })
            }.margins(20))
            // Three columns lay the six standings out as two rows of three.
            val legend = GridLayout(context).apply { columnCount = 3 }
            states.forEach { standing ->
                legend.addView(hbox(context).apply {
                    setPadding(0, dp(8), dp(8), dp(4))
                    addView(View(context).apply {
                        background = rounded(context, boardTone.getValue(standing), 4)
                        layoutParams = LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(6) }
                    })
                    addView(text(context, "${countOf(byStanding, standing)} ${standing.label.lowercase()}", TextStyle.SMALL, Color.WHITE))
                    // Tapping a legend item opens Loans with the standing's name as the filter.
                    // matches handles that through its standing branch, or through its own branch
                    // when the name is one of the state-based keys.
                    setOnClickListener { openLoans(standing.name) }
                }, cell(0))
            }
            addView(legend.margins(6))
        }
        val keyCard = keysCard()
        // Six tiles in three equal columns. Each tile that counts something opens a matching Loans
        // filter, or the Customers tab.
        val deviceStatus = GridLayout(this).apply { columnCount = 3 }
        addCountTile(deviceStatus, "Pending", stock?.optInt("pending"), R.drawable.ic_qr, R.color.setup, R.color.setup_wash) { openLoans("PENDING") }
        addCountTile(deviceStatus, "Active", stock?.optInt("active"), R.drawable.ic_phone, R.color.ok, R.color.ok_wash) { openLoans("ACTIVE") }
        // The Customers tile switches tabs through nav, the same path a tap on the tab bar takes.
        // Its count comes from the summary, not from the customers list.
        addCountTile(deviceStatus, "Customers", summary?.optInt("customers"), R.drawable.ic_people, R.color.ink, R.color.gold_wash) { nav.select(Tab.CUSTOMERS.ordinal, true) }
        addCountTile(deviceStatus, "Locked", stock?.optInt("locked"), R.drawable.ic_lock, R.color.locked, R.color.locked_wash) { openLoans("LOCKED") }
        addCountTile(deviceStatus, "Unlocked", stock?.optInt("unlocked"), R.drawable.ic_lock_open, R.color.due, R.color.due_wash) { openLoans("UNLOCKED") }
        addCountTile(deviceStatus, "Removed", stock?.optInt("removed"), R.drawable.ic_logout, R.color.muted, R.color.setup_wash) { openLoans("REMOVED") }
        val actions = hbox(this).apply {
            addView(button(context, "Finance a phone", ButtonStyle.GOLD, R.drawable.ic_add) {
                startActivity(Intent(this@MainActivity, FinanceActivity::class.java))
            }.weight(1f).margins(end = 8))
            addView(button(context, "Collect EMI", ButtonStyle.PRIMARY, R.drawable.ic_rupee) {
                // Collect EMI opens the overdue filter when any phone is LATE. Otherwise it opens
                // the due-soon filter.
                openLoans(if (countOf(byStanding, Standing.LATE) > 0) "LATE" else "DUE")
            }.weight(1f))
        }

        // The strip shows the day that weekDay currently selects. Tapping a day redraws Home,
        // which rebuilds the strip.
        val weekStrip = weekStrip()

        // Locked, late and not-set-up phones: the work list.
        val attention = devices.filter {
            // The sort follows the order in which Standing declares LOCKED, LATE and SETUP. Within
            // one standing, the largest overdue amount comes first.
            Standing.of(it) in setOf(Standing.LOCKED, Standing.LATE, Standing.SETUP)
        }.sortedWith(compareBy<JSONObject> { Standing.of(it).ordinal }.thenByDescending { it.num("overdueAmount") })
        val needsAttention = sheet(this, 8)
        // With nothing to act on, the sheet holds only this message, and the loop below adds no
        // rows.
        if (attention.isEmpty()) {
            needsAttention.addView(text(needsAttention.context, "Nothing needs you right now.", TextStyle.MUTED).apply {
                setPadding(dp(8), dp(12), dp(8), dp(12))
            })
        }
        // At most five rows, with a divider between rows but none before the first.
        attention.take(5).forEachIndexed { i, d ->
            if (i > 0) needsAttention.addView(divider(needsAttention.context))
            needsAttention.addView(loanRow(d))
        }
        // The "See all" button clears the filter, so Loans then shows every phone, not only these
        // three standings.
        if (attention.size > 5) {
            needsAttention.addView(button(needsAttention.context, "See all ${attention.size}", ButtonStyle.QUIET) { openLoans(null) })
        }

        // When metrics or its finance object is missing, each book tile falls back to 0.
        val finance = metrics?.optJSONObject("finance")
        val book = GridLayout(this).apply { columnCount = 2 }
        book.addView(statTile("Still to collect", rupees(finance?.num("outstanding") ?: 0.0)), cell(4))
        book.addView(statTile("Live loans", (finance?.optInt("liveLoans") ?: 0).toString()), cell(4))
        book.addView(statTile("Amount financed", rupees(finance?.num("financed") ?: 0.0)), cell(4))
        book.addView(statTile("Down payments", rupees(finance?.num("downPaymentsCollected") ?: 0.0)), cell(4))

        // Phones reporting tamper signals.
        val flagged = devices.filter { it.optBoolean("tampered") || alertsFor(it).isNotEmpty() }
            .sortedByDescending { alertsFor(it).size }
        // The card exists only when at least one phone is flagged. Flagged phones are marked
        // tampered or have at least one message from alertsFor, and those with the most alerts
        // come first.
        val alertsCard = flagged.takeIf { it.isNotEmpty() }?.let { list ->
            sheet(this, 8).apply {
                // A fixed light red fill with a darker red border, unlike the other cards, which
                // take their colours from resources.
                background = rounded(context, 0xFFFDECEC.toInt(), 18, 0xFFE5989B.toInt())
                list.take(6).forEachIndexed { i, d ->
                    if (i > 0) addView(divider(context))
                    addView(hbox(context).apply {
                        setPadding(dp(6), dp(12), dp(6), dp(12))
                        isClickable = true
                        // Opens the loan screen with tab extra 3 instead of the default 0.
                        setOnClickListener { openLoan(d, tab = 3) }
                        addView(vbox(context).apply {
                            addView(text(context, d.str("customerName") ?: "${d.str("brand")} ${d.str("model")}", TextStyle.STRONG))
                            addView(text(context, alertsFor(d).joinToString(" \u00b7 "), TextStyle.MUTED).apply {
                                setTextColor(col(R.color.locked))
                            }.margins(2))
                        }.weight(1f))
                        addView(text(context, "View", TextStyle.STRONG).apply { setTextColor(col(R.color.locked)) })
                    })
                }
                // Beyond six flagged phones, the rest are summed up in one line. For example, 9
                // flagged phones show six rows and "and 3 more".
                if (list.size > 6) {
                    addView(text(context, "and ${list.size - 6} more", TextStyle.MUTED).apply {
                        setPadding(dp(6), dp(4), 0, dp(8))
                    })
                }
            }
        }

        // The Home sections go in this list in display order, starting with the hero card and the
        // keys card.
        val content = mutableListOf<View>(hero, keyCard.margins(12), deviceStatus.margins(8), actions.margins(8))
        // The Safety alerts title shows the count of all flagged phones, including any not listed
        // on the card.
        alertsCard?.let {
            content += sectionTitle("Safety alerts", text(this, flagged.size.toString(), TextStyle.MUTED))
            content += it
        }
        content += listOf(sectionTitle("This week"), weekStrip, sectionTitle("Needs attention"), needsAttention, sectionTitle("Your book"), book)

        if (session.isAdmin) {
            content += sectionTitle("Retailers",
                button(this, "Manage", ButtonStyle.QUIET) { startActivity(Intent(this, RetailersActivity::class.java)) }.wrap())
            val shown = sheet(this, 8)
            // The four retailers with the most devices. With none, the sheet holds a single row
            // that leads to adding a retailer.
            val home = retailers.sortedByDescending { it.optInt("devices") }.take(4)
            if (home.isEmpty()) {
                shown.addView(row(shown.context, "No retailers yet", "Add a shop so they can finance phones",
                    R.drawable.ic_store) { startActivity(Intent(this, AddRetailerActivity::class.java)) })
            }
            home.forEachIndexed { i, r ->
                if (i > 0) shown.addView(divider(shown.context))
                val shop = r.str("shopName") ?: "Shop"
                val detail = "${r.optInt("devices")} phones, ${r.optInt("keys")} keys left"
                // Suspension is checked first, so an inactive retailer that also has pending
                // requests shows only Suspended.
                val flag = when {
                    !r.optBoolean("active") -> chip(shown.context, "Suspended", R.color.late, R.color.late_wash)
                    r.optInt("pendingRequests") > 0 -> chip(shown.context, "Wants keys", R.color.due, R.color.due_wash)
                    else -> null
                }
                shown.addView(row(shown.context, shop, detail, R.drawable.ic_store, flag) {
                    startActivity(Intent(this, RetailersActivity::class.java))
                })
            }
            content += shown
        }

        // The update card goes in at index 0, so it sits above the hero card whenever
        // AppUpdate.card returns one.
        val update = AppUpdate.card(this)
        if (update != null) content.add(0, update)

        // The list is spread into show in the order built above.
        show(*content.toTypedArray())
    }

    /**
     * A standing with no devices has no entry in the grouped map and counts as 0.
     */
    private fun countOf(byStanding: Map<Standing, List<JSONObject>>, s: Standing) =
        byStanding[s]?.size ?: 0
    /**
     * A null count, such as one from a missing summary, is drawn as 0, and each tile takes an
     * equal column with 4dp margins.
     */
    private fun addCountTile(grid: GridLayout, label: String, count: Int?, icon: Int, tone: Int, wash: Int, action: () -> Unit) =
        grid.addView(countTile(label, count ?: 0, icon, tone, wash, action), cell(4))
    /**
     * Admins see the number of waiting key requests from retailers. Retailers see their own key
     * balance, with a warning style at zero. Both versions open the keys screen.
     */
    private fun keysCard(): View {
        // 0 when the summary is missing, which also hides the "request is with" line for
        // retailers.
        val pending = summary?.optInt("pendingKeyRequests") ?: 0
        return hbox(this).apply {
            setPadding(dp(18), dp(16), dp(14), dp(16))
            if (session.isAdmin) {
                background = rounded(context, col(R.color.gold_wash), 22, col(R.color.gold_light))
                addView(coin(pending.toString()))
                addView(vbox(context).apply {
                    addView(text(context,
                        if (pending == 0) "No key requests"
                        else "$pending key ${if (pending == 1) "request" else "requests"} waiting",
                        TextStyle.STRONG))
                    addView(text(context, "Retailers ask for keys from their app", TextStyle.MUTED))
                }.weight(1f).margins(start = 14))
                addView(button(context, "Open", ButtonStyle.PRIMARY) {
                    startActivity(Intent(this@MainActivity, KeysActivity::class.java))
                }.wrap())
                // Leaves the apply block after the admin layout, so none of the retailer content
                // below is added.
                return@apply
            }
            // At zero keys, the card switches to the late colours, both in its fill and border and
            // in the headline text.
            val keys = summary?.optInt("keys") ?: 0
            background = rounded(context, col(if (keys == 0) R.color.late_wash else R.color.gold_wash), 22,
                if (keys == 0) col(R.color.late) else col(R.color.gold_light))
            addView(coin(keys.toString()))
            addView(vbox(context).apply {
                addView(text(context,
                    if (keys == 0) "No keys left" else "$keys ${if (keys == 1) "key" else "keys"} left",
                    TextStyle.STRONG, if (keys == 0) col(R.color.late) else null))
                addView(text(context,
                    if (pending > 0) "Your request is with Acme" else "One key for each phone you finance",
                    TextStyle.MUTED))
            }.weight(1f).margins(start = 14))
            // Under five keys, the button invites a top-up in the primary style. From five keys
            // up, it is a quieter outline. For example, 4 keys give "Get keys" and 5 give "Keys".
            addView(button(context,
                if (keys < 5) "Get keys" else "Keys",
                if (keys < 5) ButtonStyle.PRIMARY else ButtonStyle.OUTLINE
            ) { startActivity(Intent(this@MainActivity, KeysActivity::class.java)) }.wrap())
        }
    }

    /** A gold disc showing a count. */
    private fun coin(label: String): TextView = text(this, label, TextStyle.TITLE, col(R.color.ink)).apply {
        // The label is centred in a 54dp circle with a 3dp gold ring.
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(col(R.color.gold_light))
            setStroke(dp(3), col(R.color.gold))
        }
        layoutParams = LinearLayout.LayoutParams(dp(54), dp(54))
    }

    /** A count tile that opens what it counts when tapped. */
    private fun countTile(label: String, n: Int, icon: Int, tone: Int, wash: Int, onClick: () -> Unit): LinearLayout =
        vbox(this, 12).apply {
            background = rounded(context, col(R.color.surface), 18, col(R.color.line))
            addView(ImageView(context).apply {
                setImageResource(icon)
                setColorFilter(col(tone))
                background = rounded(context, col(wash), 10)
                setPadding(dp(7), dp(7), dp(7), dp(7))
                layoutParams = LinearLayout.LayoutParams(dp(34), dp(34))
            })
            // A count of zero or less is drawn in the muted colour instead of the tile's tone.
            addView(text(context, n.toString(), TextStyle.TITLE, col(if (n <= 0) R.color.muted else tone)).margins(8))
            addView(text(context, label, TextStyle.SMALL))
            isClickable = true
            // The theme's selectable-item drawable is laid over the tile as touch feedback.
            foreground = selectable()
            setOnClickListener { onClick() }
        }
    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable resource and loads it
     * for this context.
     */
    private fun selectable(): Drawable? {
        val tv = TypedValue()
        // Passing true resolves references, so tv.resourceId names the final drawable resource.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        return ContextCompat.getDrawable(this, tv.resourceId)
    }

    /** An equal-width grid column with the given margin. */
    private fun cell(marginDp: Int) = GridLayout.LayoutParams().apply {
        // A width of 0 combined with the column weight of 1 makes the columns share the grid's
        // width equally.
        width = 0
        // UNDEFINED lets the grid place each cell in the next free column, in the order the cells
        // are added.
        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        // The margin applies to all four sides, so neighbouring cells end up twice the margin
        // apart. cell(4) leaves 8dp between tiles.
        setMargins(dp(marginDp), dp(marginDp), dp(marginDp), dp(marginDp))
    }

    /**
     * A label over a value in a 20sp title, used for the four money and count tiles in the Your
     * book section.
     */
    private fun statTile(label: String, value: String) = vbox(this, 16).apply {
        background = rounded(context, col(R.color.surface), 18, col(R.color.line))
        addView(text(context, label, TextStyle.SMALL))
        addView(text(context, value, TextStyle.TITLE).apply { textSize = 20f }.margins(4))
    }

    /**
     * The week's collections as bars, with the days named.
     *
     * Bar height is each day's share of the busiest of the seven days.
     */
    private fun weekStrip(): View {
        // The current date and time. Each of the seven slots is cloned from it, so start itself
        // never moves.
        val start = Calendar.getInstance()
        // Slot 0 is today and slot 6 is six days ahead. Each slot holds that day's date, the
        // phones due that day and the sum of their EMIs.
        val days: List<Triple<Calendar, List<JSONObject>, Double>> = (0 until 7).map { offset ->
            val day = start.clone() as Calendar
            // Adding to DAY_OF_YEAR carries over into the next month or year.
            day.add(Calendar.DAY_OF_YEAR, offset)
            // A phone lands in a slot only when it is not closed and daysUntil returns exactly
            // that offset. A phone that daysUntil places outside 0 to 6, or for which it returns
            // null, appears in no slot.
            val due = devices.filter {
                Standing.of(it) != Standing.CLOSED && daysUntil(it.str("nextDueDate")) == offset
            }
            Triple(day, due, due.sumOf { it.num("emi") })
        }
        // The busiest day's count, and never less than 1, so the bar height division below cannot
        // divide by zero on an empty week.
        val busiest = days.maxOf { it.second.size }.coerceAtLeast(1)
        val list = vbox(this)
        // The selected slot supplies the headline and the list under the bars.
        val (day, due, total) = days[weekDay]
        // The first two slots get relative names. Later ones show the weekday name in English.
        val name = when (weekDay) {
            0 -> "Today"
            1 -> "Tomorrow"
            else -> SimpleDateFormat("EEEE", Locale.US).format(day.time)
        }
        // For example, two phones due tomorrow read "Tomorrow: 2 EMIs, " followed by the rupee
        // total.
        list.addView(text(this,
            if (due.isEmpty()) "$name: no EMIs due"
            else buildString {
                val n = due.size
                append(name).append(": ").append(n)
                    .append(" ").append(if (n == 1) "EMI" else "EMIs")
                    .append(", ").append(rupees(total))
            },
            TextStyle.STRONG).margins(14, 4))
        // One row per phone due that day. The call button is added only when the row has a
        // customer phone.
        due.forEachIndexed { i, d ->
            if (i > 0) list.addView(divider(this))
            val who = d.str("customerName") ?: "Customer"
            val money = "${rupees(d.num("emi"))}, ${d.str("model") ?: "phone"}"
            val phone = d.str("customerPhone")
            list.addView(row(this, who, money,
                trailing = phone?.let { callButton(it) }) { openLoan(d) })
        }
        val bars = hbox(this).apply {
            // Bottom gravity lines the bars up along their base, so taller bars rise from the same
            // line.
            gravity = Gravity.BOTTOM
            for ((i, slot) in days.withIndex()) {
                val slotDay = slot.first
                val slotDue = slot.second
                // isToday is true for the selected slot, which is today only while weekDay is 0.
                val isToday = i == weekDay
                addView(vbox(context).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(0, dp(8), 0, dp(8))
                    background = if (isToday) rounded(context, col(R.color.gold_wash), 14) else null
                    // Empty days leave the count text blank, so the bars below still line up.
                    addView(text(context, if (slotDue.isEmpty()) "" else slotDue.size.toString(), TextStyle.SMALL, col(R.color.ink)).apply {
                        typeface = font(context, R.font.bricolage_bold)
                    })
                    addView(View(context).apply {
                        // An empty day gets a 4dp stub. Otherwise the height is dp(46) times that
                        // day's count divided by the busiest count, plus dp(10). The busiest day
                        // gets dp(56), and with a busiest count of 4, a day with 2 gets half of
                        // dp(46) plus dp(10). The division is on whole pixels.
                        val height = if (slotDue.isEmpty()) dp(4) else dp(46) * slotDue.size / busiest + dp(10)
                        background = rounded(context, col(when {
                            slotDue.isEmpty() -> R.color.line
                            // The bar for slot 0 takes the late colour and later days take gold,
                            // whichever day is selected.
                            i == 0 -> R.color.late
                            else -> R.color.gold
                        }), 6)
                        layoutParams = LinearLayout.LayoutParams(dp(18), height).apply { topMargin = dp(4) }
                    })
                    addView(text(context, SimpleDateFormat("EEE", Locale.US).format(slotDay.time), TextStyle.SMALL,
                        col(if (isToday) R.color.ink else R.color.muted)).margins(6).wrap())
                    addView(text(context, slotDay[Calendar.DAY_OF_MONTH].toString(), TextStyle.STRONG,
                        col(if (isToday) R.color.ink else R.color.muted)).wrap())
                    // Tapping a day stores its index and redraws all of Home, which rebuilds this
                    // strip with the new selection.
                    setOnClickListener { weekDay = i; renderHome() }
                }.weight(1f))
            }
        }
        // The bars sit above the selected day's list on one 12dp sheet.
        return sheet(this, 12).apply {
            addView(bars)
            addView(list)
        }
    }
    /**
     * The selected slot, from 0 to 6. It starts at today and is kept for the life of this
     * activity, through reloads and tab switches.
     */
    private var weekDay = 0

    /** A button that dials the given number. */
    private fun callButton(phone: String) = ImageButton(this).apply {
        setImageResource(R.drawable.ic_call)
        setColorFilter(col(R.color.ok))
        background = rounded(context, col(R.color.ok_wash), 12)
        contentDescription = "Call"
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in. The user still places the
            // call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }
    }

    /** Opens the Loans tab with the given filter. */
    private fun openLoans(statusFilter: String?) {
        // The filter is set before the tab is selected, so the Loans tab opens on it. It stays
        // until a chip changes it.
        loanFilter = statusFilter
        nav.select(Tab.LOANS.ordinal, true)
    }

    // -- Loans tab --------------------------------------------------------------------------

    private val filters = listOf(
        "ALL" to "All",
        "LATE" to "Overdue",
        "DUE" to "Due soon",
        "LOCKED" to "Locked",
        "UNLOCKED" to "Unlocked",
        "PENDING" to "Not set up",
        "ACTIVE" to "Active",
        "OK" to "On track",
        "REMOVED" to "Removed"
    )

    /**
     * null and "ALL" match every phone. PENDING, UNLOCKED, REMOVED and ACTIVE test the raw state
     * string, and ACTIVE also requires agentInstalled. Every other key is compared with the
     * standing's name. One phone can match several keys, so the chip counts overlap and need not
     * add up to All.
     */
    private fun matches(d: JSONObject, f: String?): Boolean {
        // A row with no state matches none of the state-based keys. It can still match ALL or a
        // standing key.
        val state = d.str("state")
        return when (f) {
            null, "ALL" -> true
            "PENDING" -> state == "pending_enrolment"
            "UNLOCKED" -> state in setOf("enrolled", "reminder")
            "REMOVED" -> state in setOf("released", "repossessed", "written_off")
            "ACTIVE" -> d.optBoolean("agentInstalled") && state in setOf("enrolled", "reminder", "locked")
            // Anything else names a standing.
            else -> Standing.of(d).name == f
        }
    }

    /**
     * Draws the Loans header, the search box, the filter chips and an empty list box, and then
     * fills the box with renderLoanList. The totals in the title cover all devices, whatever
     * filter or search is active.
     */
    private fun renderLoans() {
        var overdue = 0.0
        for (d in devices) overdue += d.num("overdueAmount")
        // For example, 12 phones with something overdue read "12 phones, " followed by the rupee
        // amount and " overdue". With nothing overdue, only the phone count shows.
        setTitle("Loans", "${devices.size} phones${if (overdue > 0) ", ${rupees(overdue)} overdue" else ""}")
        setAction(R.drawable.ic_add, "Finance a phone") {
            startActivity(Intent(this, FinanceActivity::class.java))
        }

        // Each edit stores the text and redraws only the list, so the search box stays in place
        // while the user types.
        val search = searchBox("Search name, phone, IMEI or model", loanQuery) {
            loanQuery = it
            renderLoanList()
        }

        // A chip row of filters, each with its count.
        val chips = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(hbox(context).apply {
                for ((key, label) in filters) {
                    // The count ignores the search text and depends only on the filter.
                    val n = devices.count { matches(it, key) }
                    // Empty filters are hidden unless selected.
                    if (n == 0 && key != "ALL" && key != (loanFilter ?: "ALL")) continue
                    // With no filter stored, the ALL chip is the selected one.
                    val selected = key == (loanFilter ?: "ALL")
                    addView(hbox(context).apply {
                        background = rounded(context, col(if (selected) R.color.ink else R.color.surface),
                            100, if (selected) null else col(R.color.line))
                        setPadding(dp(14), dp(8), dp(8), dp(8))
                        addView(text(context, label, TextStyle.STRONG, if (selected) Color.WHITE else col(R.color.ink)).apply { textSize = 14f })
                        addView(text(context, n.toString(), TextStyle.SMALL, col(if (selected) R.color.ink else R.color.muted)).apply {
                            typeface = font(context, R.font.bricolage_bold)
                            gravity = Gravity.CENTER
                            background = rounded(context, col(if (selected) R.color.gold_light else R.color.paper), 100)
                            setPadding(dp(8), dp(1), dp(8), dp(2))
                        }.wrap().margins(start = 8).also { (it.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT })
                        // Choosing ALL stores null. Any tap rebuilds the whole tab, and the search
                        // box is refilled from loanQuery.
                        setOnClickListener { loanFilter = if (key == "ALL") null else key; renderLoans() }
                    }.wrap().margins(end = 8).also { (it.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT })
                }
            })
        }
        // A fresh box for every render. renderLoanList always draws into the box stored here.
        listBox = vbox(this)
        // The box was assigned just above, so the non-null assertion holds here.
        show(search, chips.margins(12, 12), listBox!!)
        renderLoanList()
    }

    /**
     * Applies the filter first and then the search. It does nothing when no list box has been
     * built yet.
     */
    private fun renderLoanList() {
        val box = listBox ?: return
        box.removeAllViews()
        // The query is trimmed and lowercased. Each field is lowercased too, so "sam" finds the
        // brand "Samsung".
        val q = loanQuery.trim().lowercase()
        val filtered = devices.filter { d ->
            if (!matches(d, loanFilter)) return@filter false
            if (q.isEmpty()) return@filter true
            // Any one field containing the query is enough. A null field never matches.
            listOf("customerName", "customerPhone", "imei", "model", "brand", "storeName")
                .any { d.str(it)?.lowercase()?.contains(q) == true }
        }
        // When no phones exist at all, the empty state offers a button to finance a phone. When
        // phones exist but none match, it shows a hint and no button.
        if (filtered.isEmpty()) {
            box.addView(emptyState(this,
                if (devices.isEmpty()) "No phones financed yet" else "No loans match",
                if (devices.isEmpty()) "Finance a phone and it will appear here." else "Try another filter or search.",
                if (devices.isEmpty()) "Finance a phone" to {
                    startActivity(Intent(this, FinanceActivity::class.java))
                } else null
            ))
            return
        }
        // One card per matching phone, in the order the devices arrived from the server.
        filtered.forEach { d -> box.addView(loanCard(d).margins(bottom = 12)) }
    }

    /**
     * Builds a card with a coloured standing stripe, the customer, the phone, a progress bar of
     * paid EMIs, the EMI amount, either the overdue amount or the next due date, the lock state
     * and a call button. Tapping the card opens the loan.
     */
    private fun loanCard(d: JSONObject): View {
        val standing = Standing.of(d)
        val paid = d.optInt("paidInstalments")
        // The total is at least 1, so a loan with no instalment count reads "0 of 1".
        val total = d.optInt("totalInstalments").coerceAtLeast(1)
        val state = d.str("state")

        return hbox(this).apply {
            gravity = Gravity.NO_GRAVITY
            background = rounded(context, col(R.color.surface), 20, col(R.color.line))
            // Clips the stripe and progress views to the card's rounded corners.
            clipToOutline = true
            // Standing by colour down the left edge.
            addView(View(context).apply { setBackgroundColor(col(standing.tone)) },
                LinearLayout.LayoutParams(dp(5), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(vbox(context, 16).apply {
                addView(hbox(context).apply {
                    addView(avatar(d.str("customerName"), d.str("customerPhoto"), 44, standing.tone, standing.wash))
                    addView(vbox(context).apply {
                        addView(text(context, d.str("customerName") ?: "Customer", TextStyle.STRONG).apply {
                            textSize = 17f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        })
                        addView(text(context, listOfNotNull(d.str("brand"), d.str("model")).joinToString(" ").ifBlank { "Phone" },
                            TextStyle.MUTED).apply { maxLines = 1 })
                    }.weight(1f).margins(start = 12))
                    addView(chip(context, standing))
                })
                // Paid and unpaid instalments as two weighted bars.
                addView(hbox(context).apply {
                    // The two bars are weighted by paid and unpaid instalments. For example, 3 of
                    // 12 give weights 3 and 9, so the dark part is a quarter of the width. A zero
                    // or negative share is raised to 0.001, so the other bar fills almost the
                    // whole width.
                    addView(View(context).apply { background = rounded(context, col(R.color.ink), 4) },
                        LinearLayout.LayoutParams(0, dp(6), paid.toFloat().coerceAtLeast(0.001f)))
                    addView(View(context).apply { background = rounded(context, col(R.color.line), 4) },
                        LinearLayout.LayoutParams(0, dp(6), (total - paid).toFloat().coerceAtLeast(0.001f)))
                }.margins(14))
                // Shows the raw paid count over the raised total.
                addView(text(context, "$paid of $total EMIs paid", TextStyle.SMALL).margins(6))
                addView(hbox(context).apply {
                    addView(stat("EMI", rupees(d.num("emi"))).weight(1f))
                    // An amount overdue takes the place of the next due date in the second column.
                    if (d.num("overdueAmount") > 0) {
                        addView(stat("Overdue", rupees(d.num("overdueAmount")), R.color.late).weight(1f))
                    } else {
                        addView(stat("Next due", nextDueText(d.str("nextDueDate"))).weight(1f))
                    }
                    addView(ImageView(context).apply {
                        // Only the state "locked" shows a closed lock. Every other state,
                        // including a missing one, shows an open lock.
                        setImageResource(if (state == "locked") R.drawable.ic_lock else R.drawable.ic_lock_open)
                        setColorFilter(col(if (state == "locked") R.color.locked else R.color.muted))
                        contentDescription = if (state == "locked") "Locked" else "Unlocked"
                        layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(10) }
                    })
                    d.str("customerPhone")?.let { addView(callButton(it)) }
                }.margins(12))
                if (session.isAdmin) {
                    // Only admins see which retailer holds the loan.
                    addView(text(context, "Retailer: ${d.str("storeName") ?: "Acme (house)"}", TextStyle.SMALL)
                        .margins(8))
                }
            }.weight(1f))
            isClickable = true
            foreground = selectable()
            setOnClickListener { openLoan(d) }
        }
    }

    /**
     * A small label over a bold value. The value takes the given colour, which is ink by default.
     */
    private fun stat(label: String, value: String, tone: Int = R.color.ink) = vbox(this).apply {
        addView(text(context, label, TextStyle.SMALL))
        addView(text(context, value, TextStyle.STRONG, col(tone)))
    }

    /**
     * Turns a due date into short text. Null from daysUntil gives "Not set", 0 gives "Today", 1
     * gives "Tomorrow", and 2 to 7 give "In d days", so 5 reads "In 5 days". Anything else,
     * including past dates and dates more than a week away, goes to shortDate.
     */
    private fun nextDueText(iso: String?): String {
        val d = daysUntil(iso) ?: return "Not set"
        return when {
            d == 0 -> "Today"
            d == 1 -> "Tomorrow"
            d in 2..7 -> "In $d days"
            else -> shortDate(iso)
        }
    }

    /**
     * Builds the compact row used in the Home work list. Its second line is chosen by standing.
     */
    private fun loanRow(d: JSONObject): LinearLayout {
        val name = d.str("customerName") ?: "Customer"
        val standing = Standing.of(d)
        val sub = when (standing) {
            // For example, "₹…" followed by " overdue, 14 days", with the amount from rupees and
            // the days from daysPastDue.
            Standing.LATE -> "${rupees(d.num("overdueAmount"))} overdue, ${d.optInt("daysPastDue")} days"
            // A locked phone with nothing overdue may be ready to unlock.
            Standing.LOCKED -> if (d.num("overdueAmount") > 0) "${rupees(d.num("overdueAmount"))} overdue, locked"
                               else "Locked, nothing overdue. Unlock if paid."
            // A phone that is not set up shows its model, or "Phone", followed by "is not set up
            // yet".
            Standing.SETUP -> "${d.str("model") ?: "Phone"} is not set up yet"
            else -> d.str("model")
        }
        // The trailing chip comes from a second Standing.of call on the same row.
        return row(this, name, sub, trailing = chip(this, Standing.of(d))) { openLoan(d) }
    }

    /** Opens a loan's detail screen on the given tab. */
    private fun openLoan(d: JSONObject, tab: Int = 0) {
        // getString throws a JSONException when the row has no id. The tab extra picks which tab
        // the loan screen opens on and defaults to 0.
        startActivity(Intent(this, LoanActivity::class.java)
            .putExtra("id", d.getString("id"))
            .putExtra("tab", tab))
    }

    // -- Customers tab ----------------------------------------------------------------------

    private fun renderCustomers() {
        // The count in the subtitle and the three tiles cover all customers, whatever the search
        // text is.
        setTitle("Customers", "${customers.size} customers")
        setAction(R.drawable.ic_add, "Finance a phone") {
            startActivity(Intent(this, FinanceActivity::class.java))
        }

        // Behind means daysPastDue is above zero. Verified means kycStatus is exactly "verified".
        val behind = customers.count { it.num("daysPastDue") > 0 }
        val verified = customers.count { it.str("kycStatus") == "verified" }
        val stats = hbox(this).apply {
            // Three equal tiles. The middle one turns the late colour only when someone is behind.
            addView(customerTile("All customers", customers.size, R.color.ink).weight(1f).margins(end = 8))
            addView(customerTile("Behind on EMIs", behind, if (behind > 0) R.color.late else R.color.muted).weight(1f).margins(end = 8))
            addView(customerTile("KYC verified", verified, R.color.ok).weight(1f))
        }

        // Each edit stores the text and redraws only the customer list below.
        val search = searchBox("Search name or phone", customerQuery) {
            customerQuery = it
            renderCustomerList()
        }
        // A fresh box that renderCustomerList fills, replacing any box from the Loans tab.
        listBox = vbox(this)
        // A fixed 8dp space separates the search box from the list.
        show(stats, search.margins(12), space(this, 8), listBox!!)
        renderCustomerList()
    }

    private fun customerTile(label: String, n: Int, tone: Int) = vbox(this, 12).apply {
        background = rounded(context, col(R.color.surface), 16, col(R.color.line))
        addView(text(context, n.toString(), TextStyle.TITLE, col(tone)))
        addView(text(context, label, TextStyle.SMALL))
    }

    /**
     * Filters by name without regard to case, or by phone as a plain substring, and sorts by
     * lowercase name. Rows with no name sort first. The rows are then split into sections by
     * initial.
     */
    private fun renderCustomerList() {
        val box = listBox ?: return
        box.removeAllViews()
        val q = customerQuery.trim().lowercase()
        val filtered = customers.filter {
            if (q.isEmpty()) true else
            (it.str("name")?.lowercase()?.contains(q) == true) ||
            (it.str("phone")?.contains(q) == true)
        }.sortedBy { it.str("name")?.lowercase() }

        // The empty state has no action button here, only a message that depends on whether any
        // customers exist.
        if (filtered.isEmpty()) {
            box.addView(emptyState(this,
                if (customers.isEmpty()) "No customers yet" else "No customers match",
                if (customers.isEmpty()) "A customer is added when you finance their phone."
                else "Try another name or number."
            ))
            return
        }
        // Grouped by the first letter of the name.
        val groups = LinkedHashMap<Char, MutableList<JSONObject>>()
        // A LinkedHashMap keeps the order in which letters are first seen, which follows the
        // sorted list. For example, "9 Store", "asha" and "Bala" give the sections '#', 'A' and
        // 'B'.
        filtered.forEach { groups.getOrPut(initialOf(it.str("name"))) { mutableListOf() }.add(it) }
        for ((letter, group) in groups) {
            box.addView(text(this, letter.toString(), TextStyle.SECTION, col(R.color.gold)).margins(14, 6, 4))
            box.addView(sheet(this, 6).apply {
                group.forEachIndexed { i, customer ->
                    if (i > 0) addView(divider(context))
                    addView(customerRow(customer))
                }
            })
        }
    }

    /**
     * Returns the uppercased first character after trimming. A null or blank name, or one that
     * starts with a digit or symbol, falls under '#'.
     */
    private fun initialOf(name: String?): Char {
        val ch = name?.trim()?.firstOrNull()?.uppercaseChar() ?: return '#'
        return if (ch.isLetter()) ch else '#'
    }

    /**
     * Five tone and wash pairs that customerRow picks from for each avatar.
     */
    private val avatarTones = listOf(
        R.color.ink to R.color.gold_wash,
        R.color.ok to R.color.ok_wash,
        R.color.due to R.color.due_wash,
        R.color.setup to R.color.setup_wash,
        R.color.locked to R.color.locked_wash
    )

    /**
     * Builds a customer row with a coloured avatar, a name with an optional KYC tick, the phone,
     * the store name for admins, a status chip and a call button. Tapping it opens the customer
     * screen.
     */
    private fun customerRow(c: JSONObject): View {
        val name = c.str("name") ?: "Customer"
        // Masking the sign bit keeps the hash non-negative before taking the remainder, so the
        // slot falls in 0 to 4. The same lowercased name always gets the same colours.
        val slot = name.lowercase().hashCode().and(0x7fffffff) % avatarTones.size
        val (tone, wash) = avatarTones[slot]
        val overdue = c.num("daysPastDue") > 0
        val loanCount = c.optInt("loans")

        return hbox(this).apply {
            setPadding(dp(8), dp(10), dp(8), dp(10))
            addView(avatar(name, c.str("photoUrl"), 46, tone, wash))
            addView(vbox(context).apply {
                addView(hbox(context).apply {
                    addView(text(context, name, TextStyle.STRONG).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }.wrap())
                    if (c.str("kycStatus") == "verified") {
                        // A tick for a verified KYC.
                        addView(ImageView(context).apply {
                            setImageResource(R.drawable.ic_check)
                            setColorFilter(col(R.color.ok))
                            contentDescription = "KYC verified"
                            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginStart = dp(4) }
                        })
                    }
                })
                // Null parts are dropped before joining, so a customer with no phone and no store
                // shows an empty line.
                addView(text(context, listOfNotNull(c.str("phone"), if (session.isAdmin) c.str("storeName") else null)
                    .joinToString(", "), TextStyle.MUTED))
            }.weight(1f).margins(start = 12))
            // A customer who is behind shows the Behind chip in place of the phone count. For
            // example, 1 loan reads "1 phone" and 3 read "3 phones".
            addView(if (overdue) chip(context, "Behind", R.color.late, R.color.late_wash)
                    else chip(context, "$loanCount ${if (loanCount == 1) "phone" else "phones"}", R.color.ink, R.color.gold_wash))
            c.str("phone")?.let { phone ->
                val call = callButton(phone).apply {
                    (layoutParams as LinearLayout.LayoutParams).marginStart = dp(8)
                }
                addView(call)
            }
            isClickable = true
            foreground = selectable()
            setOnClickListener {
                // getString throws a JSONException if the customer row has no id.
                startActivity(Intent(this@MainActivity, CustomerActivity::class.java)
                    .putExtra("id", c.getString("id")))
            }
        }
    }

    // -- More tab ---------------------------------------------------------------------------

    private fun renderMore() {
        // Draws the account screen. Admins get rows for payment details, retailers, adding a
        // retailer, key requests and support. Retailers get their key balance, payment details,
        // keys and contact rows. Both share the videos, tools and sign-out rows.
        setTitle(if (session.isAdmin) "Admin" else "Settings")
        setAction(R.drawable.ic_help, "Help") {
            startActivity(Intent(this, SupportActivity::class.java))
        }
        // Turned off after render turned it on, so pull-to-refresh stays off on this tab only.
        swipe.isEnabled = false

        val identity = vbox(this, 20).apply {
            background = rounded(context, col(R.color.ink), 24)
            addView(hbox(context).apply {
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.jmf_logo_round)
                    layoutParams = LinearLayout.LayoutParams(dp(60), dp(60)).apply { marginEnd = dp(14) }
                })
                addView(vbox(context).apply {
                    addView(text(context, session.shopName ?: "Acme", TextStyle.TITLE, Color.WHITE))
                    addView(text(context,
                        if (session.isAdmin) "Super admin. You see and control every retailer's phones."
                        else "Signed in as ${session.name ?: "retailer"}",
                        TextStyle.MUTED, col(R.color.on_ink_muted)))
                }.weight(1f))
            })
            // Retailers see their key balance here.
            if (!session.isAdmin) addView(hbox(context).apply {
                // A translucent white fill over the dark card.
                background = rounded(context, 0x1affffff, 14)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(text(context, "Keys left", TextStyle.BODY, col(R.color.on_ink_muted)).weight(1f))
                addView(text(context, (summary?.optInt("keys") ?: 0).toString(), TextStyle.TITLE, col(R.color.gold_light)))
            }.margins(16))
        }

        // Both counts fall back to 0 without a summary, so no badge shows.
        val pending = summary?.optInt("pendingKeyRequests") ?: 0
        val supportWaiting = summary?.optInt("supportWaiting") ?: 0
        val account = sheet(this, 8).apply {
            if (session.isAdmin) {
                addView(row(context, "Acme payment details", "Call number, QR, UPI and bank on Acme's lock screens",
                    R.drawable.ic_qr) { startActivity(Intent(this@MainActivity, PaymentDetailsActivity::class.java)) })
                addView(divider(context))
                addView(row(context, "Retailers", "Keys, sign-in numbers, suspend",
                    R.drawable.ic_store) { startActivity(Intent(this@MainActivity, RetailersActivity::class.java)) })
                addView(divider(context))
                addView(row(context, "Add a retailer", "Shop, sign-in and starting keys",
                    R.drawable.ic_add) { startActivity(Intent(this@MainActivity, AddRetailerActivity::class.java)) })
                addView(divider(context))
                addView(row(context, "Key requests", "Approve keys retailers asked for",
                    R.drawable.ic_key, badge(pending)) {
                    startActivity(Intent(this@MainActivity, KeysActivity::class.java))
                })
                addView(divider(context))
                addView(row(context, "Support", "Numbers shops call, and their messages",
                    R.drawable.ic_message, badge(supportWaiting)) {
                    startActivity(Intent(this@MainActivity, SupportActivity::class.java))
                })
            } else {
                addView(row(context, "Payment details", "Your QR, UPI, bank and call number for lock screens",
                    R.drawable.ic_qr) { startActivity(Intent(this@MainActivity, PaymentDetailsActivity::class.java)) })
                addView(divider(context))
                addView(row(context, "Keys", "Your balance, history and requests",
                    R.drawable.ic_key, badge(pending)) {
                    startActivity(Intent(this@MainActivity, KeysActivity::class.java))
                })
                addView(divider(context))
                addView(row(context, "Contact Acme", "Call, WhatsApp or send a message",
                    R.drawable.ic_message, badge(supportWaiting)) {
                    startActivity(Intent(this@MainActivity, SupportActivity::class.java))
                })
            }
            addView(divider(context))
            addView(row(context, "How-to videos", "Learn the app in a few minutes",
                R.drawable.ic_play) { startActivity(Intent(this@MainActivity, VideosActivity::class.java)) })
        }

        val shop = sheet(this, 8).apply {
            addView(row(context, "Finance a phone", "New customer and EMI plan",
                R.drawable.ic_add) { startActivity(Intent(this@MainActivity, FinanceActivity::class.java)) })
            addView(divider(context))
            addView(row(context, "Customer app download", "Share the link to install Acme Phone",
                R.drawable.ic_phone) { shareAgentLink() })
        }

        // The refresh token is read into a local before the call and then passed to logout.
        val logout = button(this, "Sign out", ButtonStyle.OUTLINE, R.drawable.ic_logout) {
            val refresh = session.refreshToken
            safely(false) {
                logout(refresh)
            }
        }

        val version = text(this, "Acme Partner 1.7.2", TextStyle.SMALL).apply {
            gravity = Gravity.CENTER
        }

        val blocks = listOf(identity, sectionTitle(if (session.isAdmin) "Manage" else "Your account"),
            account, sectionTitle("Tools"), shop, logout.margins(24), version.margins(16))
        show(*blocks.toTypedArray())
    }
    /**
     * Returns null for zero or negative counts, so those rows have no trailing chip.
     */
    private fun badge(n: Int): TextView? = n.takeIf { it > 0 }
        ?.let { chip(this, it.toString(), R.color.late, R.color.late_wash) }

    private fun shareAgentLink() {
        // Trailing slashes are stripped from the base before the path is added, so the path never
        // starts with a double slash.
        val link = "https://app.partner.example".trimEnd('/') + "/agent/agent.apk"
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Install Acme Phone to see your EMIs: $link")
        // A chooser lets the user pick which app shares the plain-text message.
        startActivity(Intent.createChooser(intent, "Share download link"))
    }

    /** A search field that reports every change of its text. */
    private fun searchBox(hint: String, value: String, onChange: (String) -> Unit) = hbox(this).apply {
        // Builds a rounded row with a search icon and a borderless single-line field.
        background = rounded(context, col(R.color.surface), 16, col(R.color.line))
        setPadding(dp(14), 0, dp(10), 0)
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_search)
            setColorFilter(col(R.color.muted))
            layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(10) }
        })
        addView(EditText(context).apply {
            this.hint = hint
            // The initial text is set before the watcher is attached, so refilling the box during
            // a redraw does not call onChange and start a second redraw.
            setText(value)
            background = null
            textSize = 15f
            setSingleLine()
            setPadding(0, dp(14), 0, dp(14))
            // Only afterTextChanged acts. It fires on every edit, including a paste or clearing
            // the field.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable is reported as an empty string, which callers treat as no
                    // query.
                    onChange(s?.toString() ?: "")
                }
            })
        }.weight(1f))
    }

    /**
     * Holds state and helpers that do not belong to one activity instance.
     */
    companion object {
        /** Whether this process has shown the opening curtain yet. */
        internal var curtainShown = false
        /**
         * Turns the tamperFlags object into a list of readable alerts. Home uses this list to
         * pick, sort and describe the flagged phones. A row without tamperFlags is read as an
         * empty object and gives an empty list.
         */
        fun alertsFor(d: JSONObject): List<String> {
            val flags = d.optJSONObject("tamperFlags") ?: JSONObject()
            return buildList {
                if (flags.optBoolean("simChanged")) add("SIM card changed")
                if (flags.optBoolean("factoryResetAttempted")) add("Factory reset attempted")
                if (flags.optBoolean("agentRemovalAttempted")) add("Tried to remove Acme")
                // Either of these two flags adds the same single message, so the list never has
                // more than four entries.
                if (flags.optBoolean("oemUnlockAllowed") || flags.optBoolean("bootloaderUnlocked")) {
                    add("Can be wiped over fastboot")
                }
            }
        }
    }
}
