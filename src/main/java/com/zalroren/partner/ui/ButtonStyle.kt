/*
 * Named visual variants for a button; the enum holds no styling itself.
 */
package com.zalroren.partner.ui

enum class ButtonStyle { PRIMARY, GOLD, DANGER, QUIET, OUTLINE }
