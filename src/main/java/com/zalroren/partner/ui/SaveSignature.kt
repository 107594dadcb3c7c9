package com.zalroren.partner.ui

import com.zalroren.partner.ui.FinanceActivity.Step

/** Uploads a captured signature and stores its hosted URL; for the shop signature, keeps or clears
 * the saved copy depending on whether it should be remembered. Always clears the uploading flag
 * and refreshes the signing step if it is showing. */
internal suspend fun saveSignature(
  activity: FinanceActivity,
  bytes: ByteArray,
  key: String,
  out: SignActivity.Contract.Output,
) {
  // finally clears the uploading flag on both success and failure, so the slot never stays busy.
  try {
    val res = activity.api.upload("/api/retailer/documents", "image", bytes, "image/png", "$key.png")
    // A response without data.url throws, and that is reported below like any upload failure.
    val url = res.getJSONObject("data").getString("url")
    activity.docs[key] = url
    // Only the shop signature is kept for reuse; without remember, both file and stored URL are
    // cleared together.
    if (key == "sigShop") {
      if (out.remember) { out.file.copyTo(activity.savedSigFile, overwrite = true)
        activity.savedSigPrefs.edit().putString(activity.savedSigKey, url).apply() }
      else { activity.savedSigFile.delete(); activity.savedSigPrefs.edit().remove(activity.savedSigKey).apply() }
    }
  } catch (e: Exception) {
    activity.say("Could not save the signature: ${e.message}. Try again.")
  } finally { activity.uploading.remove(key); if (activity.step == Step.SIGN) activity.render() }
}
