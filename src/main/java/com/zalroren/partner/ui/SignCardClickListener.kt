package com.zalroren.partner.ui

import android.view.View
import com.zalroren.partner.ui.FinanceActivity.Signer

/** Opens the signature pad for a signer unless busy, and remembers which slot is pending. */
internal class SignCardClickListener(
  private val busy: Boolean,
  private val activity: FinanceActivity,
  private val signer: Signer,
) : (View) -> Unit {
  /**
   * busy is captured when the listener is built, not read at click time.
   */
  override fun invoke(v: View): Unit { if (!busy) {
    // The last flag is true only for the shop signature slot.
    activity.signLauncher.launch(SignActivity.Contract.Input(signer.title, signer.who(), activity.sigFile(signer.key), signer.key == "sigShop")) }
    activity.pendingSlot = signer.key }
}
