package com.solmelia.app.ui.cloud

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solmelia.app.testing.AppEnvRule
import com.solmelia.app.testing.launchMain
import com.solmelia.app.testing.screenTexts
import com.solmelia.app.testing.screenshot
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
class CloudProbeTest {
    private val env = AppEnvRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun probe() {
        val scenario = launchMain()
        compose.waitForText("云电脑")
        compose.onAllNodesWithText("云电脑")[0].performClick()
        compose.waitForText("欢迎登录")
        println("== login: " + compose.screenTexts())
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("13800000000")
        fields[1].performTextInput("Passw0rd!")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("登录", useUnmergedTree = true).performClick()
        compose.waitForText("使用中", 20_000)
        Thread.sleep(2000)
        compose.waitForIdle()
        println("== cloud: " + compose.screenTexts())
        println("== shot: " + scenario.screenshot("cloud-probe").absolutePath)
    }
}
