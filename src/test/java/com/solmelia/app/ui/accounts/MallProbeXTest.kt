package com.solmelia.app.ui.accounts

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class MallProbeXTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun dump(n: String) { compose.waitForIdle(); println("== $n: " + compose.screenTexts()) }

    @Test
    fun probe() {
        backendState().tyAccounts.clear()
        compose.loginToProfile()
        compose.onAllNodesWithText("购买")[0].performClick()
        compose.waitForText("天翼")
        dump("mall")
        runCatching { compose.onAllNodesWithText("天翼", substring = true)[0].performClick() }
        compose.waitForText("天翼云电脑·标准版")
        dump("mall-ty")
        compose.onAllNodesWithText("天翼云电脑·标准版")[0].performClick()
        compose.waitUntil(10_000) { compose.screenTexts().size > 5 }
        Thread.sleep(2000); dump("detail")
        runCatching { compose.onAllNodesWithText("立即购买", substring = true)[0].performClick() }
        Thread.sleep(2000); dump("after buy")
    }
}
