package com.zalroren.partner

import com.zalroren.partner.stubs.AndroidKeyStore
import com.zalroren.partner.ui.LoginActivity
import com.zalroren.partner.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun keystore() = AndroidKeyStore.install()

    @Test fun signedOutLauncherOpensSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
