// Stand-in for the backend's retailer API (/api/retailer/…): the home summary, shops (admin),
// customers and their documents, uploads, keys (balance, ledger, requests), payment methods,
// settings, support (contacts and threads) and training videos. A shop sees its own records; the
// admin sees every shop's and owns the house's (payment methods, settings).
package com.zalroren.partner.stubs

import org.json.JSONArray
import org.json.JSONObject

val CUSTOMER_FIELDS = listOf("name", "guardian_name", "phone", "alternate_phone", "email", "address", "village", "district",
    "state", "pincode", "occupation", "monthly_income", "adhar_card_number", "pan_card_number", "bank_account_number")
/** Document upload type → the customer field that holds its URL. */
val DOC_FIELDS = mapOf("photo" to "photo_url", "aadhaar_front" to "adhar_front_image", "aadhaar_back" to "adhar_back_image",
    "pan" to "pan_card_image", "bank" to "bank_account_image")
/** Payment-method body keys (snake) → stored and read keys (camel). */
val PM_FIELDS = mapOf("kind" to "kind", "label" to "label", "payee_name" to "payeeName", "upi_id" to "upiId", "bank_name" to "bankName",
    "account_number" to "accountNumber", "ifsc" to "ifsc", "branch" to "branch", "instructions" to "instructions")

internal fun Backend.balance(shopId: String) = ledger.filter { it.s("retailerId") == shopId }.sumOf { it.optInt("delta") }

/** Appends a ledger entry with the balance after it. */
internal fun Backend.addKeys(shopId: String, delta: Int, reason: String, note: String?): JSONObject =
    obj("id" to nextId("kl"), "retailerId" to shopId, "delta" to delta, "reason" to reason, "note" to note,
        "created_at" to now(), "balance_after" to balance(shopId) + delta).also { ledger += it }

private fun Req.mine(o: JSONObject) = isAdmin || o.s("retailerId") == me.id
private fun phone10(v: String?) = v?.filter(Char::isDigit)?.takeLast(10)?.takeIf { it.matches(Regex("[6-9]\\d{9}")) }

/** Checks the body's customer fields, then writes them ("" removes a field). */
internal fun editCustomer(c: JSONObject, b: JSONObject) {
    val name = (if (b.has("name")) b.s("name") else c.s("name"))?.trim()
    if (name.isNullOrEmpty()) throw Fail(400, "Enter the customer's name")
    val phone = phone10(if (b.has("phone")) b.s("phone") else c.s("phone")) ?: throw Fail(400, "Enter a 10-digit mobile number")
    b.s("adhar_card_number")?.trim()?.let { if (it.isNotEmpty() && !it.matches(Regex("\\d{12}"))) throw Fail(400, "Aadhaar has 12 digits") }
    b.s("pincode")?.trim()?.let { if (it.isNotEmpty() && !it.matches(Regex("\\d{6}"))) throw Fail(400, "The PIN code has 6 digits") }
    CUSTOMER_FIELDS.filter(b::has).forEach { setOrDrop(c, it, b.s(it)) }
    c.put("name", name).put("phone", phone)
}

internal fun Backend.newCustomer(b: JSONObject, shopId: String): JSONObject {
    val c = obj("id" to nextId("c"), "retailerId" to shopId, "created_at" to now())
    editCustomer(c, b)
    DOC_FIELDS.values.forEach { setOrDrop(c, it, b.s(it)) }
    b.optJSONArray("references")?.let { c.put("references", it) }
    return c.put("kyc_status", if (c.s("adhar_card_number") != null && c.s("photo_url") != null) "verified" else "pending")
}

private fun Backend.customerFor(req: Req, id: String) = customers.firstOrNull { it.id == id && req.mine(it) } ?: throw Fail(404, "No such customer")

internal fun Backend.shopView(r: JSONObject): JSONObject {
    val ds = devices.filter { it.s("retailerId") == r.id }.map { view(it) }
    return obj("id" to r.id, "shopName" to r.s("shopName"), "ownerName" to r.s("name"), "city" to r.s("city"),
        "username" to r.s("username"), "phone" to r.s("phone"), "address" to r.s("address"), "active" to r.optBoolean("active", true),
        "keys" to balance(r.id), "devices" to ds.size, "locked" to ds.count { it.s("state") == "locked" },
        "outstanding" to ds.filter { it.s("loanStatus") == "active" }.sumOf { it.optDouble("outstanding") },
        "overdue" to ds.sumOf { it.optDouble("overdueAmount") }, "customers" to customers.count { it.s("retailerId") == r.id },
        "pendingRequests" to keyRequests.count { it.s("retailerId") == r.id && it.s("status") == "pending" },
        "lastLogin" to r.s("lastLogin"))
}

private fun Backend.shop(id: String) = users.firstOrNull { it.id == id && it.s("role") == "retailer" } ?: throw Fail(404, "No such shop")

/** A key request with its shop's name, contact and current balance. */
private fun Backend.requestView(k: JSONObject): JSONObject {
    val r = user(k.s("retailerId"))
    return k.copy().put("store_name", r?.s("shopName")).put("contact_name", r?.s("name"))
        .put("contact_phone", r?.s("phone")).put("key_balance", balance(k.getString("retailerId")))
}

private fun Backend.messageView(m: JSONObject): JSONObject {
    val r = user(m.s("retailerId"))
    return m.copy().put("store_name", r?.s("shopName")).put("contact_phone", r?.s("phone"))
}

/** Checks a payment method after an edit and fills a blank label. */
private fun checkMethod(m: JSONObject) {
    when (m.s("kind")) {
        "upi" -> if (m.s("upiId")?.matches(Regex("[\\w.\\-]+@[\\w.\\-]+")) != true) throw Fail(400, "Enter a UPI ID like name@bank")
        "bank" -> {
            if (m.s("accountNumber")?.matches(Regex("\\d{6,18}")) != true) throw Fail(400, "Enter the account number (6 to 18 digits)")
            if (m.s("ifsc")?.uppercase()?.matches(Regex("[A-Z]{4}0[A-Z0-9]{6}")) != true) throw Fail(400, "Enter an IFSC like SBIN0001234")
        }
        else -> throw Fail(400, "kind is upi or bank")
    }
    if (m.s("label").isNullOrBlank()) m.put("label", if (m.s("kind") == "upi") "UPI" else m.s("bankName") ?: "Bank")
}

private fun editMethod(m: JSONObject, b: JSONObject) {
    PM_FIELDS.forEach { (from, to) -> if (b.has(from)) setOrDrop(m, to, b.s(from)) }
    if (b.has("active")) m.put("active", b.optBoolean("active"))
}

private fun Backend.methodFor(req: Req, id: String) =
    paymentMethods.firstOrNull { it.id == id && it.s("ownerId") == req.me.id } ?: throw Fail(404, "No such payment method")

private val YOUTUBE = Regex("(?:youtu\\.be/|[?&]v=|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})")

internal fun Backend.retailerRoutes() {
    route("GET", "/api/retailer/summary") { req ->
        val vs = visible(req).map { view(it) }
        fun count(states: Set<String>) = vs.count { it.s("state") in states }
        obj("devices" to obj("total" to vs.size, "pending" to count(setOf("pending_enrolment")),
            "active" to vs.count { it.optBoolean("agentInstalled") && it.s("state") in setOf("enrolled", "reminder", "locked") },
            "locked" to count(setOf("locked")), "unlocked" to count(setOf("enrolled", "reminder")), "removed" to count(REMOVED)),
            "customers" to customers.count { req.mine(it) },
            "keys" to if (req.isAdmin) users.filter { it.s("role") == "retailer" }.sumOf { balance(it.id) } else balance(req.me.id),
            "pendingKeyRequests" to keyRequests.count { req.mine(it) && it.s("status") == "pending" },
            "supportWaiting" to messages.count { req.mine(it) && it.s("status") == if (req.isAdmin) "open" else "answered" },
            "overdue" to vs.sumOf { it.optDouble("overdueAmount") },
            "outstanding" to vs.filter { it.s("loanStatus") == "active" }.sumOf { it.optDouble("outstanding") })
    }

    // ── Shops (admin) ────────────────────────────────────────────────────────────────────────
    route("GET", "/api/retailer/retailers", Who.ADMIN) {
        users.filter { it.s("role") == "retailer" }.sortedBy { it.s("shopName")?.lowercase() }.map { shopView(it) }
    }
    route("POST", "/api/retailer/retailers", Who.ADMIN) { req ->
        val shopName = req.str("shopName") ?: req.str("shop_name") ?: throw Fail(400, "Enter the shop's name")
        val phone = phone10(req.str("phone")) ?: throw Fail(400, "Enter a 10-digit mobile number")
        if (userByPhone(phone) != null) throw Fail(409, "This number already signs in to Acme")
        val r = obj("id" to nextId("r"), "role" to "retailer", "shopName" to shopName, "phone" to phone,
            "name" to (req.str("ownerName") ?: req.str("owner_name")), "city" to req.str("city"), "address" to req.str("address"),
            "username" to (req.str("username") ?: shopName.lowercase().filter(Char::isLetterOrDigit)), "active" to true,
            "passwordHash" to req.str("password")?.let { sha256(it.toByteArray()) })
        users += r
        req.int("keys")?.takeIf { it > 0 }?.let { addKeys(r.id, it, "purchase", "Starting keys") }
        Reply(shopView(r), "$shopName added. They can sign in with $phone.")
    }
    route("PATCH", "/api/retailer/retailers/{}", Who.ADMIN) { req ->
        val r = shop(req[0])
        listOf("shopName", "city", "address").filter(req.json::has).forEach { setOrDrop(r, it, req.json.s(it)) }
        if (req.json.has("ownerName")) setOrDrop(r, "name", req.json.s("ownerName"))
        if (req.json.has("active")) {
            r.put("active", req.json.optBoolean("active"))
            if (!r.optBoolean("active")) revoke(userId = r.id)
        }
        Reply(shopView(r), "${r.s("shopName")} ${if (r.optBoolean("active")) "is active" else "is suspended"}")
    }
    route("POST", "/api/retailer/retailers/{}/keys", Who.ADMIN) { req ->
        val r = shop(req[0])
        val q = req.int("quantity")?.takeIf { it in 1..10000 } ?: throw Fail(400, "Give between 1 and 10000 keys")
        val e = addKeys(r.id, q, "purchase", req.str("note"))
        Reply(e, "Added $q keys to ${r.s("shopName")}. They have ${e.optInt("balance_after")} now.")
    }
    route("POST", "/api/retailer/retailers/{}/password", Who.ADMIN) { req ->
        val r = shop(req[0])
        val p = req.str("password")?.takeIf { it.length >= 8 } ?: throw Fail(400, "The password needs at least 8 characters")
        r.put("passwordHash", sha256(p.toByteArray())).put("passwordChangedAt", now())
        revoke(userId = r.id)
        Reply(null, "Password changed")
    }

    // ── Customers ────────────────────────────────────────────────────────────────────────────
    route("GET", "/api/retailer/customers") { req ->
        customers.filter { req.mine(it) }.sortedBy { it.s("name")?.lowercase() }.map { c ->
            val ds = devices.filter { it.s("customerId") == c.id }.map { view(it) }
            obj("id" to c.id, "name" to c.s("name"), "phone" to c.s("phone"), "kycStatus" to c.s("kyc_status"),
                "daysPastDue" to (ds.maxOfOrNull { it.optInt("daysPastDue") } ?: 0),
                "overdueAmount" to ds.sumOf { it.optDouble("overdueAmount") }, "loans" to ds.size,
                "liveLoans" to ds.count { it.s("loanStatus") == "active" }, "photoUrl" to c.s("photo_url"),
                "storeName" to user(c.s("retailerId"))?.s("shopName"))
        }
    }
    route("GET", "/api/retailer/customers/{}") { req ->
        val c = customerFor(req, req[0])
        obj("customer" to c.copy().apply { remove("references") }.put("storeName", user(c.s("retailerId"))?.s("shopName")),
            "devices" to devices.filter { it.s("customerId") == c.id }.map { d ->
                val v = view(d)
                obj("id" to d.id, "state" to v.s("state"), "loan_status" to v.s("loanStatus"), "brand" to v.s("brand"),
                    "model" to v.s("model"), "imei" to v.s("imei"), "days_past_due" to v.optInt("daysPastDue"),
                    "emi_amount" to v.optDouble("emi"), "outstanding_principal" to v.optDouble("outstanding"),
                    "overdue_amount" to v.optDouble("overdueAmount"), "next_due_date" to v.s("nextDueDate"),
                    "agreement_no" to v.s("agreementNo"))
            },
            "references" to (c.optJSONArray("references") ?: JSONArray()))
    }
    route("PATCH", "/api/retailer/customers/{}") { req ->
        val c = customerFor(req, req[0])
        editCustomer(c, req.json)
        Reply(c, "Details saved")
    }
    route("DELETE", "/api/retailer/customers/{}") { req ->
        val c = customerFor(req, req[0])
        if (devices.any { it.s("customerId") == c.id && view(it).s("loanStatus") == "active" })
            throw Fail(409, "${c.s("name")} still has a phone on a live loan")
        customers.remove(c)
        devices.removeAll { it.s("customerId") == c.id }
        Reply(null, "Customer deleted")
    }
    route("POST", "/api/retailer/customers/{}/document") { req ->
        val c = customerFor(req, req[0])
        val field = DOC_FIELDS[req.query["type"]] ?: throw Fail(400, "type is one of ${DOC_FIELDS.keys.joinToString()}")
        val url = storeFile(req.file())
        c.put(field, url)
        Reply(obj("url" to url, "type" to req.query["type"], "field" to field), "Photo saved")
    }
    route("POST", "/api/retailer/documents") { req ->
        val p = req.file()
        val url = storeFile(p)
        Reply(obj("url" to url, "id" to url.substringAfterLast("/"), "name" to p.filename, "size" to p.bytes.size), "Uploaded")
    }
    route("POST", "/api/retailer/push-token") { req ->
        pushTokens[req.me.id] = req.str("token") ?: throw Fail(400, "Give the push token")
        Reply(null, "Registered")
    }

    // ── Keys ─────────────────────────────────────────────────────────────────────────────────
    route("GET", "/api/retailer/keys", Who.RETAILER) { req ->
        obj("balance" to balance(req.me.id),
            "requests" to keyRequests.filter { req.mine(it) }.sortedByDescending { it.s("created_at") }.map { requestView(it) },
            "ledger" to ledger.filter { req.mine(it) }.reversed())
    }
    route("GET", "/api/retailer/keys/requests", Who.ADMIN) { _ ->
        keyRequests.sortedByDescending { it.s("created_at") }.map { requestView(it) }
    }
    route("POST", "/api/retailer/keys/requests", Who.RETAILER) { req ->
        val q = req.int("quantity")?.takeIf { it in 1..1000 } ?: throw Fail(400, "Ask for between 1 and 1000 keys")
        val k = obj("id" to nextId("kr"), "retailerId" to req.me.id, "quantity" to q, "note" to req.str("note"),
            "status" to "pending", "created_at" to now())
        keyRequests += k
        Reply(requestView(k), "Request for $q keys sent to Acme")
    }
    route("POST", "/api/retailer/keys/requests/{}/{}", Who.ADMIN) { req ->
        val k = keyRequests.firstOrNull { it.id == req[0] } ?: throw Fail(404, "No such request")
        if (k.s("status") != "pending") throw Fail(409, "This request was already answered")
        val approve = when (req[1]) { "approve" -> true; "reject" -> false; else -> throw Fail(404, "No such path: ${req.path}") }
        val shop = user(k.s("retailerId"))?.s("shopName")
        val q = if (!approve || !req.json.has("quantity")) k.optInt("quantity")
            else req.int("quantity")?.takeIf { it in 1..10000 } ?: throw Fail(400, "Give between 1 and 10000 keys")
        k.put("status", if (approve) "approved" else "rejected").put("decided_at", now())
        setOrDrop(k, "decision_note", req.str("note"))
        if (!approve) return@route Reply(requestView(k), "Turned down")
        k.put("approved_quantity", q)
        val e = addKeys(k.getString("retailerId"), q, "request_approved", req.str("note"))
        Reply(requestView(k), "Gave $q keys to $shop. They have ${e.optInt("balance_after")} now.")
    }

    // ── Payment methods and settings (each user's own; the admin's are the house's) ─────────
    route("GET", "/api/retailer/payment-methods") { req ->
        paymentMethods.filter { it.s("ownerId") == req.me.id }.map { it.copy().apply { remove("ownerId") } }
    }
    route("POST", "/api/retailer/payment-methods") { req ->
        val m = obj("id" to nextId("pm"), "ownerId" to req.me.id, "active" to true, "created_at" to now())
        editMethod(m, req.json); checkMethod(m)
        paymentMethods += m
        Reply(m, "Saved")
    }
    route("PATCH", "/api/retailer/payment-methods/{}") { req ->
        val m = methodFor(req, req[0])
        val edited = m.copy().also { editMethod(it, req.json); checkMethod(it) }
        paymentMethods[paymentMethods.indexOf(m)] = edited
        Reply(edited, if (req.json.length() == 1 && req.json.has("active"))
            (if (edited.optBoolean("active")) "Shown on lock screens" else "Hidden from lock screens") else "Saved")
    }
    route("DELETE", "/api/retailer/payment-methods/{}") { req ->
        paymentMethods.remove(methodFor(req, req[0]))
        Reply(null, "Removed")
    }
    route("POST", "/api/retailer/payment-methods/{}/qr") { req ->
        val m = methodFor(req, req[0])
        val url = storeFile(req.file())
        m.put("qrUrl", url)
        Reply(obj("url" to url, "id" to m.id), "QR uploaded")
    }
    route("GET", "/api/retailer/settings") { req ->
        obj("supportPhone" to req.me.s("supportPhone"), "contactPhone" to req.me.s("phone"),
            "lockScreenPhone" to (req.me.s("supportPhone") ?: req.me.s("phone")), "shopName" to req.me.s("shopName"))
    }
    route("PATCH", "/api/retailer/settings") { req ->
        val p = req.str("support_phone")
        if (p == null) req.me.remove("supportPhone")
        else req.me.put("supportPhone", phone10(p) ?: throw Fail(400, "Enter a 10-digit mobile number"))
        Reply(null, "Saved. Lock screens show ${req.me.s("supportPhone") ?: req.me.s("phone")}.")
    }

    // ── Support ──────────────────────────────────────────────────────────────────────────────
    route("GET", "/api/retailer/support") { _ -> support.copy() }
    route("PUT", "/api/retailer/support", Who.ADMIN) { req ->
        val contacts = req.json.optJSONArray("contacts") ?: throw Fail(400, "Give the contacts")
        if ((0 until contacts.length()).any { contacts.optJSONObject(it) == null }) throw Fail(400, "Each contact is an object")
        support = obj("contacts" to contacts, "hours" to (req.str("hours") ?: support.s("hours")))
        Reply(support.copy(), "Saved")
    }
    route("GET", "/api/retailer/support/messages") { req ->
        messages.filter { req.mine(it) }.sortedByDescending { it.s("created_at") }.map { messageView(it) }
    }
    route("POST", "/api/retailer/support/messages", Who.RETAILER) { req ->
        val m = obj("id" to nextId("m"), "retailerId" to req.me.id,
            "subject" to (req.str("subject") ?: throw Fail(400, "Write a subject")),
            "message" to (req.str("message") ?: throw Fail(400, "Write your message")), "status" to "open", "created_at" to now())
        messages += m
        Reply(messageView(m), "Sent. Acme will answer here.")
    }
    route("POST", "/api/retailer/support/messages/{}/reply", Who.ADMIN) { req ->
        val m = messages.firstOrNull { it.id == req[0] } ?: throw Fail(404, "No such message")
        val reply = req.str("reply"); val close = req.json.optBoolean("close")
        if (reply == null && !close) throw Fail(400, "Write a reply")
        reply?.let { m.put("reply", it).put("replied_at", now()).put("status", "answered") }
        if (close) m.put("status", "closed").put("closed_at", now())
        Reply(messageView(m), if (close) "Closed" else "Reply sent")
    }

    // ── Videos ───────────────────────────────────────────────────────────────────────────────
    route("GET", "/api/retailer/videos") { _ -> videos.sortedByDescending { it.s("created_at") } }
    route("POST", "/api/retailer/videos", Who.ADMIN) { req ->
        val title = req.str("title") ?: throw Fail(400, "Give the video a title")
        val yt = YOUTUBE.find(req.str("url") ?: "")?.groupValues?.get(1) ?: throw Fail(400, "That is not a YouTube link")
        val v = obj("id" to nextId("v"), "title" to title, "youtube_id" to yt, "url" to req.str("url"),
            "description" to req.str("description"), "created_at" to now())
        videos += v
        Reply(v, "Video added")
    }
    route("DELETE", "/api/retailer/videos/{}", Who.ADMIN) { req ->
        if (!videos.removeIf { it.id == req[0] }) throw Fail(404, "No such video")
        Reply(null, "Video removed")
    }
}
