package com.zalroren.partner.ui

import android.content.SharedPreferences
import android.view.View
import java.io.File

/** Finance a phone: a stepped form that ends with a financed loan. */
class FinanceActivity : Screen() {
    enum class Step { CUSTOMER, SIGN }
    class Signer(val title: String, val name: String, val key: String) { fun who() = name }

    var step = Step.CUSTOMER
    val docs = mutableMapOf<String, String>()
    val uploading = mutableSetOf<String>()
    val values = mutableMapOf<String, String>()
    val fields = mutableMapOf<String, View>()
    var lateFee = 0
    var pendingSlot: String? = null
    val signLauncher = registerForActivityResult(SignActivity.Contract()) { }
    val savedSigFile by lazy { File(filesDir, "shop_signature.png") }
    val savedSigPrefs: SharedPreferences by lazy { getSharedPreferences("signature", MODE_PRIVATE) }
    val savedSigKey = "shop_signature_url"

    fun sigFile(key: String) = File(cacheDir, "$key.png")
    fun render() = Unit
    fun requote() = Unit
    override fun load() = render()
}
