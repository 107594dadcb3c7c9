// Stand-in for the backend's device-finance and device-agent APIs: financed phones and their loans
// (EMI schedule, payments; overdue sums computed from the stored schedule), safety alerts,
// agreements, commands to the phones (the phone's side is played here: a command is delivered on
// the first poll and acknowledged or refused on the second) and phone setup / enrolment.
package com.zalroren.partner.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import kotlin.random.Random

val REMOVED = setOf("released", "repossessed", "written_off")
const val AGENT = "com.zalroren.agent"
private const val CODE_HOURS = 24L

fun rupees(x: Double) = "₹" + String.format(Locale.US, "%,.0f", x)

/** A loan's figures, worked out from its schedule and the amount paid (instalments are paid in order). */
class Loan(val paid: Int, val overdue: Double, val daysPastDue: Long, val next: String?, val outstanding: Double, val completed: Boolean)

internal fun loanOf(d: JSONObject): Loan {
    val emi = d.optDouble("emi"); val n = d.optInt("instalments"); val paidAmount = d.optDouble("paidAmount")
    val dates = d.getJSONArray("schedule").strings().map(LocalDate::parse)
    val full = if (emi > 0) minOf(n, ((paidAmount + 0.005) / emi).toInt()) else n
    val late = dates.drop(full).filter { it.isBefore(today) }
    val overdue = maxOf(0.0, late.size * emi - (paidAmount - full * emi))
    return Loan(full, overdue, if (overdue > 0) ChronoUnit.DAYS.between(late.first(), today) else 0,
        dates.getOrNull(full)?.toString(), maxOf(0.0, n * emi - paidAmount), full >= n)
}

fun loanId(d: JSONObject) = "l-" + d.id.substringAfter("-")
fun agreementNo(d: JSONObject) = "ACME/${d.s("createdAt")?.take(4)}/${d.id.substringAfter("-").padStart(4, '0')}"
fun financed(d: JSONObject) = d.optDouble("price") - d.optDouble("downPayment")

/** Phones the caller may see: the admin sees all, a shop its own; newest first. */
internal fun Backend.visible(req: Req) = devices.filter { req.isAdmin || it.s("retailerId") == req.me.id }
    .sortedByDescending { it.s("createdAt") }

internal fun Backend.device(req: Req, id: String) = visible(req).firstOrNull { it.id == id } ?: throw Fail(404, "No such phone")

internal fun limit(req: Req, default: Int) = req.query["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: default

/** A phone as the lists read it (camelCase). */
internal fun Backend.view(d: JSONObject): JSONObject {
    val l = loanOf(d); val c = customer(d.s("customerId")); val shop = user(d.s("retailerId"))
    val flags = d.optJSONObject("tamperFlags") ?: JSONObject()
    val status = when { l.completed -> "completed"; d.s("state") in REMOVED -> "closed"; else -> "active" }
    return obj("id" to d.id, "loanId" to loanId(d), "agreementNo" to agreementNo(d), "state" to d.s("state"),
        "agentInstalled" to d.optBoolean("agentInstalled"), "brand" to d.s("brand"), "model" to d.s("model"),
        "imei" to d.s("imei"), "imei2" to d.s("imei2"), "colour" to d.s("colour"),
        "customerId" to c?.id, "customerName" to c?.s("name"), "customerPhone" to c?.s("phone"), "customerPhoto" to c?.s("photo_url"),
        "retailerId" to shop?.id, "storeName" to shop?.s("shopName"),
        "price" to d.optDouble("price"), "downPayment" to d.optDouble("downPayment"), "financed" to financed(d),
        "emi" to d.optDouble("emi"), "totalInstalments" to d.optInt("instalments"), "paidInstalments" to l.paid,
        "paidAmount" to d.optDouble("paidAmount"), "outstanding" to l.outstanding, "overdueAmount" to l.overdue,
        "daysPastDue" to l.daysPastDue, "graceDays" to terms.optInt("graceDays"),
        "nextDueDate" to (if (status == "active") l.next else null), "loanStatus" to status,
        "tampered" to flags.keys().asSequence().any { flags.optBoolean(it) }, "tamperFlags" to flags,
        "lastSeen" to d.s("lastSeen"), "createdAt" to d.s("createdAt"), "lockMessage" to d.s("lockMessage"))
}

/** One phone with its loan, schedule, payments, alerts, apps, location and recent commands. */
internal fun Backend.detail(d: JSONObject): JSONObject {
    val v = view(d); val emi = d.optDouble("emi"); val dates = d.getJSONArray("schedule").strings()
    var credit = d.optDouble("paidAmount")
    val c = customer(d.s("customerId")); val shop = user(d.s("retailerId"))
    return v.put("loan", obj("id" to loanId(d), "status" to v.s("loanStatus"), "price" to d.optDouble("price"),
        "down_payment" to d.optDouble("downPayment"), "financed" to financed(d), "emi" to emi,
        "instalments" to d.optInt("instalments"), "paid_instalments" to v.optInt("paidInstalments"),
        "paid_amount" to d.optDouble("paidAmount"), "outstanding" to v.optDouble("outstanding"),
        "overdue" to v.optDouble("overdueAmount"), "days_past_due" to v.optInt("daysPastDue"),
        "next_due_date" to v.s("nextDueDate"), "first_due" to dates.firstOrNull(), "final_due" to dates.lastOrNull(),
        "late_fee" to d.optDouble("lateFee", terms.optDouble("lateFee")),
        "interest_rate" to d.optDouble("interestRate", terms.optDouble("interestRate")),
        "interest_mode" to terms.s("interestMode"), "started_at" to d.s("createdAt")))
        .put("schedule", json(dates.mapIndexed { i, date ->
            val part = credit.coerceIn(0.0, emi); credit -= part
            obj("instalment_no" to i + 1, "due_date" to date, "amount" to emi, "paid" to part, "status" to when {
                part >= emi - 0.005 -> "paid"; LocalDate.parse(date).isBefore(today) -> "overdue"
                part > 0 -> "part_paid"; else -> "upcoming" })
        }))
        .put("payments", json(d.getJSONArray("payments").objects().reversed()))
        .put("alerts", json(alerts.filter { it.s("deviceId") == d.id }.sortedByDescending { it.s("at") }.map { alertView(it) }))
        .put("apps", d.getJSONArray("apps"))
        .put("commands", json(d.getJSONArray("commands").objects().reversed().take(20)))
        .put("customer", obj("id" to c?.id, "name" to c?.s("name"), "phone" to c?.s("phone"), "photo_url" to c?.s("photo_url")))
        .put("shop", obj("id" to shop?.id, "name" to shop?.s("shopName"), "phone" to shop?.s("phone")))
        .also { out -> d.optJSONObject("location")?.let { out.put("location", it) }; d.s("wallpaper")?.let { out.put("wallpaper", it) } }
}

internal fun Backend.alertView(a: JSONObject): JSONObject {
    val d = devices.firstOrNull { it.id == a.s("deviceId") }
    val phone = d?.let { "${it.s("brand")} ${it.s("model")}" }
    return a.copy().put("who", listOfNotNull(customer(d?.s("customerId"))?.s("name"), phone).joinToString(", "))
}

internal fun Backend.alert(d: JSONObject, type: String, label: String, severity: String, detail: String?) {
    alerts += obj("id" to nextId("a"), "deviceId" to d.id, "type" to type, "label" to label, "severity" to severity, "detail" to detail, "at" to now())
}

/** Price, down payment and plan → EMI and due dates (flat yearly interest, EMI rounded up to the rupee). */
internal fun Backend.quote(b: JSONObject): JSONObject {
    fun n(k: String) = if (b.isNull(k)) null else b.optDouble(k).takeIf { !it.isNaN() }
    val price = n("price")?.takeIf { it > 0 } ?: throw Fail(400, "Enter the phone's price")
    val down = n("down_payment") ?: 0.0
    if (down < 0 || down >= price) throw Fail(400, "The down payment must be less than the price")
    val count = n("instalments")?.toInt()?.takeIf { it in 1..36 } ?: throw Fail(400, "Choose 1 to 36 instalments")
    val rate = n("interest_rate") ?: terms.optDouble("interestRate")
    val first = b.s("first_due")?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() ?: throw Fail(400, "first_due must be yyyy-MM-dd") }
        ?: today.plusMonths(1)
    val interest = Math.round((price - down) * rate / 100 * count / 12.0).toDouble()
    val emi = n("emi") ?: ceil((price - down + interest) / count)
    val dates = (0 until count).map { first.plusMonths(it.toLong()).toString() }
    return obj("price" to price, "down_payment" to down, "financed" to price - down, "interest_rate" to rate,
        "interest_mode" to terms.s("interestMode"), "interest" to interest, "total" to emi * count, "emi" to emi,
        "instalments" to count, "first_due" to dates.first(), "final_due" to dates.last(),
        "late_fee" to (n("late_fee") ?: terms.optDouble("lateFee")), "schedule" to dates)
}

/** The agreement as AgreementActivity renders it, built from the phone, its customer and shop. */
internal fun Backend.agreement(d: JSONObject): JSONObject {
    val c = customer(d.s("customerId")) ?: JSONObject(); val shop = user(d.s("retailerId")) ?: JSONObject()
    val a = d.optJSONObject("agreement") ?: JSONObject(); val dates = d.getJSONArray("schedule").strings()
    return obj("agreement_no" to agreementNo(d), "date" to d.s("createdAt")?.take(10), "company" to company,
        "handover_photo" to a.s("handover_photo"),
        "mobile" to obj("brand" to d.s("brand"), "model" to d.s("model"), "imei" to d.s("imei"), "imei2" to d.s("imei2"),
            "colour" to d.s("colour"), "invoice_no" to d.s("invoice_no")),
        "customer" to obj("name" to c.s("name"), "guardian_name" to c.s("guardian_name"), "phone" to c.s("phone"),
            "address" to listOfNotNull(c.s("address"), c.s("village"), c.s("district"), c.s("state"), c.s("pincode")).joinToString(", ").ifEmpty { null },
            "aadhaar" to c.s("adhar_card_number"), "pan" to c.s("pan_card_number")),
        "guarantor" to a.optJSONObject("guarantor"), "witness" to (a.optJSONObject("witness") ?: JSONObject()),
        "signatures" to (a.optJSONObject("signatures") ?: JSONObject()),
        "finance" to obj("price" to d.optDouble("price"), "down_payment" to d.optDouble("downPayment"), "financed" to financed(d),
            "emi" to d.optDouble("emi"), "interest_rate" to d.optDouble("interestRate", terms.optDouble("interestRate")),
            "interest_mode" to terms.s("interestMode"), "instalments" to d.optInt("instalments"),
            "first_due" to dates.firstOrNull(), "final_due" to dates.lastOrNull(),
            "late_fee" to d.optDouble("lateFee", terms.optDouble("lateFee"))),
        "shop" to obj("name" to shop.s("shopName"), "address" to shop.s("address"), "phone" to shop.s("phone")))
}

/** Sets [k] to the trimmed [v], or removes it when blank. */
internal fun setOrDrop(o: JSONObject, k: String, v: String?) { v?.trim()?.takeIf { it.isNotEmpty() }?.let { o.put(k, it) } ?: o.remove(k) }

// ── Commands: the phone's side ───────────────────────────────────────────────────────────────

internal fun Backend.command(d: JSONObject, type: String, payload: Any?): JSONObject {
    if (d.s("state") in REMOVED) throw Fail(409, "This phone is released; it takes no commands")
    val c = obj("id" to nextId("cmd"), "type" to type, "payload" to payload, "status" to "pending", "created_at" to now())
    d.getJSONArray("commands").put(c)
    return c
}

private fun text(c: JSONObject) = (c.opt("payload") as? String)
    ?: c.optJSONObject("payload")?.let { it.s("text") ?: it.s("message") ?: it.s("password") }

private fun app(d: JSONObject, c: JSONObject) = d.getJSONArray("apps").objects().firstOrNull {
    it.s("package") == ((c.opt("payload") as? String) ?: c.optJSONObject("payload")?.let { p -> p.s("package") ?: p.s("packageName") })
}

/** Where the phone's own GPS puts it: its fix, else where it was last seen. */
private fun gps(d: JSONObject) = d.optJSONObject("gps") ?: d.optJSONObject("location")

/** pending → delivered → acknowledged (and applied), or failed with a reason. */
internal fun Backend.advance(d: JSONObject, c: JSONObject) {
    when (c.s("status")) {
        "pending" -> c.put("status", "delivered").put("delivered_at", now())
        "delivered" -> {
            val type = c.s("type") ?: ""
            val app = app(d, c)
            val refused = d.s("failCommands")
                ?: "The Acme agent is not installed on this phone yet".takeIf { !d.optBoolean("agentInstalled") }
                ?: "${app?.s("name")} is a system app: the phone refused it"
                    .takeIf { app?.optBoolean("system") == true && type in setOf("hide_app", "block_app", "uninstall_app") }
                ?: "No such app on the phone".takeIf { type.endsWith("_app") && app == null }
                ?: "The phone has no GPS fix".takeIf { type == "locate" && gps(d) == null }
            if (refused != null) { c.put("status", "failed").put("failure_reason", refused); return }
            c.put("status", "acknowledged").put("acknowledged_at", now())
            d.put("lastSeen", now())
            when (type) {
                "lock" -> { d.put("state", "locked"); alert(d, "locked", "Phone locked", "info", text(c)) }
                "unlock" -> { d.put("state", "enrolled"); alert(d, "unlocked", "Phone unlocked", "info", null) }
                "release" -> { d.put("state", "released"); alert(d, "released", "Phone released", "info", null) }
                "lock_message" -> setOrDrop(d, "lockMessage", text(c))
                "wallpaper_default" -> d.put("wallpaper", "default")
                "set_password" -> d.put("passwordSetAt", now())
                "locate" -> d.put("location", JSONObject(gps(d).toString()).put("at", now()))
                "message", "alert" -> d.put("lastMessage", obj("type" to type, "text" to text(c), "at" to now()))
                "hide_app", "block_app" -> app!!.put("hidden", true)
                "show_app", "unhide_app", "unblock_app" -> app!!.put("hidden", false)
                "uninstall_app" -> d.getJSONArray("apps").let { a -> a.remove(a.objects().indexOf(app)) }
            }
        }
    }
}

internal fun Backend.financeRoutes() {
    route("GET", "/api/device-finance/devices") { req -> visible(req).take(limit(req, 500)).map { view(it) } }
    route("GET", "/api/device-finance/devices/{}") { req -> detail(device(req, req[0])) }
    route("POST", "/api/device-finance/quote") { req -> quote(req.json) }

    // Finance a phone: the customer (new or customer_id), the phone, the plan; uses one of the shop's keys.
    route("POST", "/api/device-finance/devices") { req ->
        val shop = if (req.isAdmin) user(req.str("retailer_id") ?: req.me.id) ?: throw Fail(404, "No such shop") else req.me
        val existing = req.str("customer_id")?.let { id ->
            customers.firstOrNull { it.id == id && it.s("retailerId") == shop.id } ?: throw Fail(404, "No such customer")
        }
        val c = existing ?: newCustomer(req.json.optJSONObject("customer") ?: throw Fail(400, "Give the customer's details"), shop.id)
        val brand = req.str("brand") ?: throw Fail(400, "Enter the phone's brand")
        val model = req.str("model") ?: throw Fail(400, "Enter the phone's model")
        val imei = req.str("imei")?.takeIf { it.matches(Regex("\\d{15}")) } ?: throw Fail(400, "The IMEI has 15 digits")
        if (devices.any { it.s("imei") == imei && view(it).s("loanStatus") == "active" }) throw Fail(409, "This IMEI is already on a live loan")
        val q = quote(req.json)
        if (shop.s("role") == "retailer" && balance(shop.id) < 1) throw Fail(409, "No keys left. Ask Acme for more keys.")
        if (existing == null) customers += c
        val a = JSONObject()
        listOf("guarantor", "witness", "signatures").forEach { k -> req.json.optJSONObject(k)?.let { a.put(k, it) } }
        a.optJSONObject("signatures")?.put("signed_at", now()); setOrDrop(a, "handover_photo", req.str("handover_photo"))
        val d = obj("id" to nextId("d"), "retailerId" to shop.id, "customerId" to c.id, "brand" to brand, "model" to model,
            "imei" to imei, "imei2" to req.str("imei2"), "colour" to req.str("colour"), "invoice_no" to req.str("invoice_no"),
            "state" to "pending_enrolment", "agentInstalled" to false, "price" to q.optDouble("price"),
            "downPayment" to q.optDouble("down_payment"), "emi" to q.optDouble("emi"), "instalments" to q.optInt("instalments"),
            "schedule" to q.getJSONArray("schedule"), "paidAmount" to 0.0, "lateFee" to q.optDouble("late_fee"),
            "interestRate" to q.optDouble("interest_rate"), "createdAt" to now(), "lastSeen" to now(), "payments" to emptyList<Any>(),
            "apps" to JSONArray(appsTemplate.toString()), "commands" to emptyList<Any>(), "agreement" to a)
        devices += d
        if (shop.s("role") == "retailer") addKeys(shop.id, -1, "phone_financed", "$brand $model")
        Reply(detail(d), "Phone financed. Set it up with the enrolment code.")
    }

    route("PATCH", "/api/device-finance/devices/{}/schedule") { req ->
        val d = device(req, req[0]); val dates = d.getJSONArray("schedule"); val paid = loanOf(d).paid
        fun date(k: String) = req.str(k)?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: throw Fail(400, "$k must be yyyy-MM-dd")
        if (req.json.has("first_due")) {
            val first = date("first_due")
            for (i in paid until dates.length()) dates.put(i, first.plusMonths((i - paid).toLong()).toString())
        } else {
            val i = (req.int("instalment_no") ?: 0) - 1
            if (i !in paid until dates.length()) throw Fail(400, "Only an unpaid EMI's date can change")
            dates.put(i, date("due_date").toString())
        }
        Reply(detail(d), "EMI dates saved")
    }

    route("GET", "/api/device-finance/metrics") { req ->
        val vs = visible(req).map { view(it) }
        val live = vs.filter { it.s("loanStatus") == "active" }
        obj("finance" to obj("outstanding" to live.sumOf { it.optDouble("outstanding") }, "liveLoans" to live.size,
            "financed" to vs.sumOf { it.optDouble("financed") }, "downPaymentsCollected" to vs.sumOf { it.optDouble("downPayment") },
            "collected" to vs.sumOf { it.optDouble("paidAmount") }, "overdue" to vs.sumOf { it.optDouble("overdueAmount") },
            "overdueLoans" to vs.count { it.optDouble("overdueAmount") > 0 }),
            "devices" to vs.size, "byState" to vs.groupingBy { it.s("state") ?: "unknown" }.eachCount())
    }

    route("GET", "/api/device-finance/alerts") { req ->
        val since = req.query["since"]?.let { runCatching { Instant.parse(it) }.getOrElse { throw Fail(400, "since must be an ISO time") } }
        val mine = visible(req).map { it.id }.toSet()
        alerts.filter { it.s("deviceId") in mine && (since == null || Instant.parse(it.s("at")).isAfter(since)) }
            .sortedByDescending { it.s("at") }.take(limit(req, 200)).map { alertView(it) }
    }

    route("GET", "/api/device-finance/devices/{}/agreement") { req -> agreement(device(req, req[0])) }
    route("PATCH", "/api/device-finance/devices/{}/agreement") { req ->
        val d = device(req, req[0]); val b = req.json
        val a = d.optJSONObject("agreement") ?: JSONObject().also { d.put("agreement", it) }
        listOf("customer", "guarantor", "shop").forEach { role ->
            req.str("${role}_signature_url")?.let {
                val sigs = a.optJSONObject("signatures") ?: JSONObject().also { s -> a.put("signatures", s) }
                sigs.put(role, it).put("signed_at", now())
            }
        }
        val c = customer(d.s("customerId"))
        b.s("aadhaar_number")?.trim()?.let { if (it.isNotEmpty() && !it.matches(Regex("\\d{12}"))) throw Fail(400, "Aadhaar has 12 digits") }
        b.s("witness_phone")?.trim()?.let { if (it.isNotEmpty() && !it.matches(Regex("[6-9]\\d{9}"))) throw Fail(400, "Enter the witness's 10-digit mobile") }
        if (c != null && b.has("guardian_name")) setOrDrop(c, "guardian_name", b.s("guardian_name"))
        if (c != null && b.has("aadhaar_number")) setOrDrop(c, "adhar_card_number", b.s("aadhaar_number"))
        listOf("colour", "invoice_no").filter(b::has).forEach { setOrDrop(d, it, b.s(it)) }
        for (who in listOf("guarantor", "witness")) {
            val keys = b.keys().asSequence().filter { it.startsWith("${who}_") && !it.endsWith("_signature_url") }.toList()
            if (keys.isEmpty()) continue
            val o = a.optJSONObject(who) ?: JSONObject()
            keys.forEach { setOrDrop(o, it.removePrefix("${who}_"), b.s(it)) }
            if (o.length() > 0) a.put(who, o) else a.remove(who)
        }
        Reply(agreement(d), "Agreement updated")
    }

    route("POST", "/api/device-finance/devices/{}/commands") { req ->
        val d = device(req, req[0])
        val type = req.str("type") ?: throw Fail(400, "Say which command")
        Reply(command(d, type, req.json.opt("payload")), "Sent to the phone")
    }
    route("GET", "/api/device-finance/devices/{}/commands/{}") { req ->
        val d = device(req, req[0])
        val c = d.getJSONArray("commands").objects().firstOrNull { it.id == req[1] } ?: throw Fail(404, "No such command")
        advance(d, c)
        c
    }
    route("POST", "/api/device-finance/devices/{}/wallpaper/default") { req ->
        val d = device(req, req[0])
        Reply(command(d, "wallpaper_default", null), "Default wallpaper sent to the ${d.s("model") ?: "phone"}")
    }

    route("POST", "/api/retailer/loans/{}/payments") { req ->
        val d = visible(req).firstOrNull { loanId(it) == req[0] } ?: throw Fail(404, "No such loan")
        val key = req.header("Idempotency-Key")
        d.getJSONArray("payments").objects().firstOrNull { key != null && it.s("idempotency_key") == key }
            ?.let { return@route Reply(it, "Payment already recorded") }
        val amount = req.num("amount")?.takeIf { it > 0 } ?: throw Fail(400, "Enter an amount above zero")
        val before = loanOf(d)
        if (before.completed) throw Fail(409, "This loan is already paid off")
        if (amount > before.outstanding + 0.005) throw Fail(400, "That is more than the ${rupees(before.outstanding)} left on this loan")
        val p = obj("id" to nextId("pay"), "amount" to amount, "payment_method" to (req.str("payment_method") ?: "cash"),
            "reference_number" to req.str("reference_number"), "at" to now(), "by" to req.me.s("name"), "idempotency_key" to key)
        d.getJSONArray("payments").put(p)
        d.put("paidAmount", d.optDouble("paidAmount") + amount)
        val after = loanOf(d)
        if (after.completed) d.put("state", "released")
        alert(d, "payment", "Payment received", "info", "${rupees(amount)} by ${p.s("payment_method")}")
        Reply(p, if (after.completed) "Payment recorded. The loan is paid off." else "Payment recorded. ${rupees(after.outstanding)} left.")
    }

    route("DELETE", "/api/retailer/devices/{}") { req ->
        val d = device(req, req[0])
        val setup = d.s("state") == "pending_enrolment"
        if (view(d).s("loanStatus") == "active" && !setup) throw Fail(409, "This phone's loan is still running. Collect the rest or release it first.")
        devices.remove(d)
        if (setup && user(d.s("retailerId"))?.s("role") == "retailer")
            addKeys(d.getString("retailerId"), 1, "refund", "${d.s("brand")} ${d.s("model")} deleted before setup")
        Reply(null, "Handset deleted")
    }

    // ── Setup: enrolment code and the three routes; the phone enrols with the code ──────────
    route("GET", "/api/device-agent/devices/{}/setup") { req ->
        val d = device(req, req[0]); val v = view(d)
        val e0 = d.optJSONObject("enrolment")
        fun live(e: JSONObject?) = e != null && e.s("usedAt") == null &&
            Instant.parse(e.s("issuedAt")).plusSeconds(CODE_HOURS * 3600).isAfter(Instant.now())
        val e = if (req.query["reprovision"] in setOf("1", "true") || (!d.optBoolean("agentInstalled") && !live(e0)))
            obj("code" to (1..12).joinToString("") { Random.nextInt(10).toString() }, "issuedAt" to now()).also { d.put("enrolment", it) }
        else e0
        val code = e?.takeIf { live(it) }?.s("code")
        val left = e?.let { ChronoUnit.MINUTES.between(Instant.now(), Instant.parse(it.s("issuedAt")).plusSeconds(CODE_HOURS * 3600)) } ?: 0
        val apk = "$base/agent/agent.apk"
        val fresh = d.s("state") == "pending_enrolment" && !d.optBoolean("agentInstalled")
        obj("device" to v, "enrolmentCode" to code, "expiresInHours" to ceil(left / 60.0).toInt().coerceAtLeast(0),
            "blockers" to listOfNotNull(
                "This loan is closed, so the phone can't be enrolled".takeIf { v.s("loanStatus") != "active" },
                "The customer's KYC is not verified yet".takeIf { customer(d.s("customerId"))?.s("kyc_status") != "verified" }),
            "wirelessAdb" to obj("statusNote" to "Any phone on Android 11 or newer, on the same Wi-Fi as your computer.",
                "steps" to listOf("On the phone: Settings > Developer options > Wireless debugging > Pair with code.",
                    "On the computer, run the commands below one by one.", "Keep the phone on Wi-Fi until it shows Enrolled."),
                "commands" to listOf(obj("cmd" to "adb pair <phone-ip>:<pair-port>", "note" to "Type the pairing code the phone shows"),
                    obj("cmd" to "adb install agent.apk", "note" to "Download it from $apk"),
                    obj("cmd" to "adb shell dpm set-device-owner $AGENT/.AdminReceiver", "note" to "Fails if an account is signed in"),
                    obj("cmd" to "adb shell am start -n $AGENT/.Enrol --es code ${code ?: "<code>"}"))),
            "installActivate" to obj("statusNote" to "Works on any phone, but the customer can remove the app.",
                "url" to (if (code != null) "$apk?code=$code" else null),
                "steps" to listOf("Scan the QR code with the phone's camera.", "Install Acme Agent and open it.", "Enter the enrolment code.")),
            "bootstrap" to obj("status" to if (fresh) "available" else "blocked",
                "statusNote" to if (fresh) "Needs a factory-fresh phone." else "This phone has been used: reset it to factory settings first.",
                "qrPayload" to if (code == null) null else obj(
                    "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME" to "$AGENT/.AdminReceiver",
                    "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION" to apk,
                    "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE" to obj("code" to code)).toString(),
                "steps" to listOf("On the welcome screen, tap six times in one place.", "Join Wi-Fi, then scan this QR code.", "Setup finishes by itself.")))
    }
    route("POST", "/api/device-agent/enrol", Who.OPEN) { req ->
        val code = req.str("code") ?: throw Fail(400, "Enter the enrolment code")
        val d = devices.firstOrNull { it.optJSONObject("enrolment")?.let { e -> e.s("code") == code && e.s("usedAt") == null } == true }
            ?: throw Fail(404, "That code is not valid")
        d.getJSONObject("enrolment").put("usedAt", now())
        d.put("agentInstalled", true).put("lastSeen", now())
        if (d.s("state") == "pending_enrolment") d.put("state", "enrolled")
        alert(d, "enrolled", "Phone set up", "info", "${d.s("brand")} ${d.s("model")} is enrolled")
        Reply(obj("deviceId" to d.id), "Enrolled")
    }
}
