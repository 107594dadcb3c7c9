/*
 * Checks that opening the launcher activity with no session immediately starts the sign-in screen.
 */
package com.zalroren.partner

import com.zalroren.partner.ui.LoginActivity
import com.zalroren.partner.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test fun signedOutLauncherOpensSignIn() {
        val main = open(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, main.started()?.component?.className)
    }
}
