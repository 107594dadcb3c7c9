package com.zalroren.partner.ui

/** Maps a scanned IMEI match to its matched text. */
internal object ScannerImeiMatch : (MatchResult) -> String {
  /**
   * Returns the whole matched text, not any capture group.
   */
  override fun invoke(match: MatchResult) = match.value
}
