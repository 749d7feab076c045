package com.solmelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solmelia.app.di.ServiceLocator
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Permission

/** Declining the privacy consent ends the app, and a later start ends again before any content. */
@RunWith(RobolectricTestRunner::class)
class DeclineTest {
    private val env = AppEnvRule(agreed = false)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private class ExitTrapped : SecurityException()

    /** Runs [block] with System.exit trapped; true when the app asked to end the process. */
    @Suppress("DEPRECATION", "removal")
    private fun exitsApp(block: () -> Unit): Boolean {
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitTrapped()
        })
        return try {
            block()
            false
        } catch (e: Throwable) {
            generateSequence(e) { it.cause }.any { it is ExitTrapped }
        } finally {
            System.setSecurityManager(previous)
        }
    }

    @Test
    fun declineEndsTheApp() {
        val scenario = launchMain()
        compose.waitForText("不同意并退出")
        assertTrue(exitsApp { compose.onNodeWithText("不同意并退出").performClick() })
        assertTrue(ServiceLocator.privacyConsentStore.hasDeclined())
        scenario.onActivity { assertTrue(it.isFinishing) }
        // A stored decline ends the next start before any content is set.
        assertTrue(exitsApp { launchMain() })
    }
}
