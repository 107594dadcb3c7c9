/*
 * Turns one agreement JSON object into a complete printable HTML page for a mobile finance
 * agreement. build reads the company, mobile, customer, finance, witness, shop, guarantor and
 * signatures sections. Where a section that always renders is missing, it uses the default company
 * header or an empty object. It then fills a fixed A4 template with small helpers that escape
 * text, print a dash for missing values, reformat ISO dates and emit label/value and finance-table
 * rows. The guarantor, interest, late-fee, signing-date, hand-over and shop parts appear only when
 * their data is present.
 */
package com.zalroren.partner.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Builds the printable finance agreement as HTML. The header logo is referenced
 * by the relative path `/logo.png`.
 */
object AgreementHtml {

    /**
     * Printed in this order as the numbered terms list, each item escaped when rendered. The text
     * is the same on every agreement.
     */
    private val TERMS = listOf(
        "The customer confirms that the information provided in this agreement is true and correct.",
        "The customer agrees to pay each installment on or before the agreed due date.",
        "Any applicable late-payment charges will be as communicated in the applicable invoice/finance terms.",
        "The customer shall keep the financed mobile phone in good condition and shall not sell, transfer, or otherwise dispose of it while any amount remains outstanding, except with the company's written consent where required.",
        "In case of non-payment or default, the company may take lawful steps to recover the outstanding amount, subject to applicable law and the terms of this agreement.",
        "The customer acknowledges receipt of the mobile phone and agrees to the payment schedule stated above.",
        "Any dispute arising from this agreement shall be handled according to applicable Indian law and the appropriate legal jurisdiction.",
    )

    /** Fallback company header used when the agreement carries none. */
    val COMPANY: JSONObject
        get() = JSONObject()
            .put("name", "ACME HANDSET CREDIT CO.")
            .put("tagline", "Mobile Sales & Finance")
            .put("address", "1 Example Road, Sample Town – 000000")
            .put("phone", "0000000000")
            .put("gstin", "00AAAAA0000A0Z0")

    /**
     * Replaces & first so that the entities made by the later replacements are not escaped a
     * second time. Quotes are escaped because some values land inside single-quoted src
     * attributes. Null becomes an empty string, and A&B becomes A&amp;B.
     */
    private fun esc(s: String?): String =
        (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&#39;")

    /**
     * Null, blank and the literal word null all print as an em dash, so a field that arrives as
     * that word is not shown. Anything else is escaped.
     */
    private fun v(s: String?): String = if (s.isNullOrBlank() || s == "null") "—" else esc(s)

    /** yyyy-mm-dd → dd/mm/yyyy, dash if missing. */
    private fun date(iso: String?): String {
        // Uses the same missing-value rule as v, so an absent date prints a dash.
        if (iso.isNullOrBlank() || iso == "null") return "—"
        // If parsing throws, the first ten characters are shown as given instead of a reformatted
        // date.
        return runCatching {
            // Only the first ten characters are parsed, so any time part after yyyy-MM-dd is
            // dropped before the date is rewritten as dd/MM/yyyy. SimpleDateFormat is lenient by
            // default, so an out-of-range day or month rolls over instead of failing.
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso.take(10))!!
            SimpleDateFormat("dd/MM/yyyy", Locale.US).format(f)
        }.getOrDefault(iso.take(10))
    }

    /** One "Label: value" line. */
    private fun r(l: String, value: String) =
        "<div class='r'><span class='l'>$l</span><span class='v'>$value</span></div>"

    /** ID proof → one "X, Y" line plus the Aadhaar/PAN numbers. */
    private fun idRows(p: JSONObject): String {
        val aadhaar = str(p, "aadhaar")
        val pan = str(p, "pan")
        // With neither Aadhaar nor PAN present, a single row shows the free-text id_proof field,
        // or a dash.
        if (aadhaar == null && pan == null) return r("ID Proof:", v(str(p, "id_proof")))
        // The kinds keep a fixed order. With both numbers present the row reads Aadhaar Card, PAN
        // Card, followed by one number row for each.
        val kinds = listOfNotNull(
            if (aadhaar != null) "Aadhaar Card" else null,
            if (pan != null) "PAN Card" else null,
        ).joinToString(", ")
        return r("ID Proof:", esc(kinds)) +
            (if (aadhaar != null) r("Aadhaar No.:", esc(aadhaar)) else "") +
            (if (pan != null) r("PAN No.:", esc(pan)) else "")
    }

    /** Rupee amount with a space after the sign, "—" when the key is absent/null. */
    private fun money(o: JSONObject, key: String): String =
        if (o.isNull(key) || !o.has(key)) "—" else rupees(num(o, key)).replace("₹", "₹ ")

    /**
     * Returns the whole page as one string. A missing or non-object section does not throw,
     * because optJSONObject yields null and the fallbacks below take over.
     */
    fun build(ag: JSONObject): String {
        // COMPANY is a getter that builds a new object on each access, so every render gets its
        // own copy of the default header.
        val c = ag.optJSONObject("company") ?: COMPANY
        val m = ag.optJSONObject("mobile") ?: JSONObject()
        val cu = ag.optJSONObject("customer") ?: JSONObject()
        // Absent instalments read as 0 through optInt, and any non-positive count prints a dash in
        // the finance table.
        val f = ag.optJSONObject("finance") ?: JSONObject()
        val w = ag.optJSONObject("witness") ?: JSONObject()
        // Optional footer naming the selling shop. Its name falls back to a dash, while address
        // and phone are appended only when present.
        val shop = ag.optJSONObject("shop")
        // A present guarantor adds three parts: a details box, a declaration and a signature
        // column. Without one, all three are left out.
        val guarantor = ag.optJSONObject("guarantor")
        // Holds image sources under customer, guarantor and shop, plus an optional signed_at date.
        // A missing image leaves blank room for a handwritten signature.
        val signatures = ag.optJSONObject("signatures") ?: JSONObject()
        // A null agreement number marks a draft, so the header prints an italic note saying the
        // number is given when the phone is financed.
        val agNo = str(ag, "agreement_no")
        // Formatted in the device's default time zone. It is used only when the agreement has no
        // date of its own, and then passes through date like a stored value.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        // The interest row appears only for a positive rate. Dropping a trailing .0 makes 12.0
        // print as 12% a year, while 12.5 keeps its decimal. The mode falls back to a dash.
        val interest = num(f, "interest_rate").takeIf { it > 0 }?.let { ir ->
            "${
                ir.toString().removeSuffix(".0")
            }% a year, ${v(str(f, "interest_mode"))}"
        }
        // A non-positive or absent late fee leaves the row out. Otherwise the phrase is built here
        // and escaped when it is placed in the table.
        val lateFee = num(f, "late_fee").takeIf { it > 0 }
            ?.let { "${rupees(it)} on each installment paid after its due date" }

        val termsHtml = TERMS.joinToString("") { "<li>${esc(it)}</li>" }
        // trimIndent drops the blank first and last lines of the raw string. Since the doctype
        // line starts at column zero, the common indent is zero and no markup is shifted. A
        // hand-over photo, when given, is embedded with its source escaped.
        return """
<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
  @page { size: A4; margin: 14mm; }
  * { box-sizing: border-box; }
  body { font-family: 'Times New Roman', serif; color: #111; margin: 0; padding: 14px; font-size: 13.5px; line-height: 1.45; background: #fff; }
  .head { text-align: center; border-bottom: 2px solid #111; padding-bottom: 8px; }
  .head h1 { font-size: 20px; margin: 0; letter-spacing: .5px; }
  .head .tag { font-style: italic; margin-top: 2px; }
  .head .meta { font-size: 12px; margin-top: 4px; }
  .head .logo { display: block; width: 64px; height: 64px; margin: 0 auto 6px; }
  h2 { text-align: center; font-size: 16px; margin: 14px 0 6px; text-decoration: underline; letter-spacing: 1px; }
  .no { display: flex; justify-content: space-between; font-weight: bold; margin-bottom: 10px; flex-wrap: wrap; gap: 6px; }
  .draft { color: #b54708; font-weight: normal; font-style: italic; }
  .cols { display: flex; gap: 12px; flex-wrap: wrap; }
  .box { flex: 1 1 240px; border: 1px solid #111; padding: 8px 10px; }
  .box h3 { margin: 0 0 6px; font-size: 13.5px; text-decoration: underline; }
  .r { display: flex; gap: 6px; padding: 1px 0; }
  .l { font-weight: bold; white-space: nowrap; }
  .v { flex: 1; word-break: break-word; }
  h4 { font-size: 14px; margin: 14px 0 6px; text-decoration: underline; }
  table { width: 100%; border-collapse: collapse; }
  td, th { border: 1px solid #111; padding: 5px 8px; text-align: left; }
  th { background: #eee; }
  .amt { text-align: right; white-space: nowrap; }
  tr.s td { font-weight: bold; }
  ol { margin: 4px 0; padding-left: 20px; }
  ol li { margin: 3px 0; text-align: justify; }
  .decl { text-align: justify; }
  .sign { display: flex; justify-content: space-between; margin-top: 34px; gap: 20px; flex-wrap: wrap; }
  .sign div { flex: 1 1 200px; }
  .line { border-top: 1px solid #111; padding-top: 4px; margin-top: 30px; }
  .right { text-align: right; }
  .shop { font-size: 12px; margin-top: 6px; }
  .sig { display: block; max-height: 60px; max-width: 200px; margin-top: 10px; }
  .sigspace { height: 60px; }
  .sign .line { margin-top: 2px; }
  .gbox { margin-top: 12px; }
  .handover { margin-top: 14px; }
  .handover img { max-width: 220px; max-height: 220px; border: 1px solid #111; }
</style></head><body>
<div class="head">
  <img class="logo" src="/logo.png" alt="">
  <h1>${esc(str(c, "name"))}</h1>
  <div class="tag">${esc(str(c, "tagline"))}</div>
  <div class="meta">Address: ${esc(str(c, "address"))} &nbsp;|&nbsp; Contact: ${esc(str(c, "phone"))} &nbsp;|&nbsp; GSTIN: ${esc(str(c, "gstin"))}</div>
</div>
<h2>MOBILE FINANCE AGREEMENT</h2>
<div class="no">
  <span>Agreement No.: ${
            if (agNo != null) esc(agNo)
            else "<span class='draft'>given when the phone is financed</span>"
        }</span>
  <span>Date: ${date(str(ag, "date") ?: today)}</span>
</div>
<div class="cols">
  <div class="box"><h3>MOBILE DETAILS</h3>
    ${r("Brand:", v(str(m, "brand")))}
    ${r("Model:", v(str(m, "model")))}
    ${r("Colour:", v(str(m, "colour")))}
    ${r("IMEI 1:", v(str(m, "imei")))}
    ${r("IMEI 2:", v(str(m, "imei2")))}
    ${r("Invoice No.:", v(str(m, "invoice_no")))}
  </div>
  <div class="box"><h3>CUSTOMER DETAILS</h3>
    ${r("Customer Name:", v(str(cu, "name")))}
    ${r("Father's / Guardian's Name:", v(str(cu, "guardian_name")))}
    ${r("Address:", v(str(cu, "address")))}
    ${r("Mobile No.:", v(str(cu, "phone")))}
    ${idRows(cu)}
  </div>
</div>
${
            if (guarantor != null) """
<div class="box gbox"><h3>GUARANTOR DETAILS</h3>
    ${r("Guarantor Name:", v(str(guarantor, "name")))}
    ${r("Father's / Guardian's Name:", v(str(guarantor, "guardian_name")))}
    ${r("Relation to Customer:", v(str(guarantor, "relation")))}
    ${r("Address:", v(str(guarantor, "address")))}
    ${r("Mobile No.:", v(str(guarantor, "phone")))}
    ${idRows(guarantor)}
</div>""" else ""
        }
<h4>FINANCE DETAILS</h4>
<table>
  <tr><th>Particular</th><th class="amt">Amount</th></tr>
  ${fin("Total Mobile Price", money(f, "price"))}
  ${fin("Down Payment", money(f, "down_payment"))}
  ${fin("Finance Amount", money(f, "financed"))}
  ${interest?.let { fin("Interest", it) } ?: ""}
  ${fin("No. of Installments", f.optInt("instalments").takeIf { it > 0 }?.toString() ?: "—")}
  ${fin("Monthly Installment Amount", money(f, "emi"), strong = true)}
  ${fin("First Due Date", date(str(f, "first_due")))}
  ${fin("Final Due Date", date(str(f, "final_due")))}
  ${lateFee?.let { fin("Late Fee", esc(it)) } ?: ""}
</table>
<h4>TERMS &amp; CONDITIONS</h4>
<ol>$termsHtml</ol>
<h4>CUSTOMER DECLARATION</h4>
<p class="decl">I confirm that I have read and understood the above terms and conditions and agree to the payment schedule and obligations stated in this agreement.</p>
${
            if (guarantor != null) "\n<h4>GUARANTOR DECLARATION</h4>\n" +
                "<p class=\"decl\">I stand guarantee for the customer named above. If the customer fails to pay any " +
                "installment, I agree to pay the outstanding amount as per this agreement.</p>"
            else ""
        }
<div class="sign">
  <div>${signature(signatures, "customer")}<div class="line">Customer Signature</div><div>${v(str(cu, "name"))}</div></div>
  ${
            if (guarantor != null) "<div>${signature(signatures, "guarantor")}" +
                "<div class=\"line\">Guarantor Signature</div><div>${v(str(guarantor, "name"))}</div></div>"
            else ""
        }
  <div class="right"><div><b>${esc(str(c, "name"))}</b></div>${
            signature(signatures, "shop").replace("class='sig'", "class='sig' style='margin-left:auto'")
        }<div class="line">Authorized Signatory</div></div>
</div>
${str(signatures, "signed_at")?.let { "<div class='shop'>Signed on ${date(it)}</div>" } ?: ""}
<h4>WITNESS</h4>
<div class="box">
  ${r("Witness Name:", v(str(w, "name")))}
  ${r("Address:", v(str(w, "address")))}
  ${r("Mobile No.:", v(str(w, "phone")))}
  <div class="line" style="width:220px">Signature</div>
</div>
${
            str(ag, "handover_photo")?.let {
                "<div class='handover'><h4>HAND-OVER</h4>" +
                    "<img src='${esc(it)}' alt='Customer with the phone'></div>"
            } ?: ""
        }
${
            if (shop != null) "<div class='shop'>Sold through: ${v(str(shop, "name"))}" +
                (str(shop, "address")?.let { ", ${esc(it)}" } ?: "") +
                (str(shop, "phone")?.let { " · ${esc(it)}" } ?: "") + "</div>"
            else ""
        }
</body></html>
""".trimIndent()
    }

    /** A signature image, or blank space when none is stored. */
    private fun signature(signatures: JSONObject, who: String): String {
        // Called with customer, guarantor and shop, the keys that build reads from signatures.
        val src = str(signatures, who)
        // The attribute must stay written exactly as class='sig', because build rewrites that
        // substring to push the shop signature to the right. Any other quoting would leave the
        // shop image left-aligned without an error.
        return if (src != null) "<img class='sig' src='${esc(src)}' alt=''>"
        else "<div class='sigspace'></div>"
    }

    /** A row of the finance-details table; `strong` makes it bold. */
    private fun fin(label: String, value: String, strong: Boolean = false) =
        "<tr${if (strong) " class='s'" else ""}><td>$label</td><td class='amt'>$value</td></tr>"
}
