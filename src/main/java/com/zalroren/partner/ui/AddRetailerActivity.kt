package com.zalroren.partner.ui

/** Adds a shop: its name, owner, city, sign-in mobile and starting keys. */
class AddRetailerActivity : Screen() {
    override fun load() = Unit
}
