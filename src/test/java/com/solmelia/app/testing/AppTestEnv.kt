package com.solmelia.app.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.solmelia.app.MainActivity
import com.solmelia.app.di.ServiceLocator
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import retrofit2.Retrofit
import stubs.backend.BackendStub
import java.io.File
import java.lang.reflect.Proxy

/** One backend stand-in per test JVM; the app's base URL points at it before the app first calls it. */
object TestBackend {
    val stub = BackendStub()
    val port: Int by lazy {
        stub.start().also { System.setProperty("solmelia.api.baseUrl", "http://127.0.0.1:$it/api/") }
    }
}

/**
 * Gives each test a fresh backend state and a logged-out app; with [agreed] the privacy consent is
 * already given, so MainActivity opens on the splash and then the main screen.
 */
class AppEnvRule(private val agreed: Boolean = true) : ExternalResource() {
    val backend: BackendStub get() = TestBackend.stub

    override fun before() {
        TestBackend.port
        TestBackend.stub.reset()
        ServiceLocator.session.clear()
        if (agreed) ServiceLocator.privacyConsentStore.markAgreed()
    }
}

/** Starts MainActivity as the launcher does. */
fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits until [text] shows (substring match), letting network answers arrive. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) {
    waitUntil(timeoutMillis) {
        onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Requests of the app's own client (ServiceLocator's ApiService is a Retrofit proxy over it) not yet answered. */
private fun requestsInFlight(): Int {
    val api = ServiceLocator::class.java.getDeclaredField("api\$delegate").apply { isAccessible = true }.get(ServiceLocator) as Lazy<*>
    if (!api.isInitialized()) return 0
    val handler = Proxy.getInvocationHandler(api.value)
    val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }.apply { isAccessible = true }.get(handler) as Retrofit
    return (retrofit.callFactory() as OkHttpClient).dispatcher.let { it.runningCallsCount() + it.queuedCallsCount() }
}

/** Waits until every request the app has sent is answered and its answer has reached the screen. */
fun ComposeTestRule.awaitAnswers(timeoutMillis: Long = 30_000) = waitUntil(timeoutMillis) {
    val answered = requestsInFlight() == 0
    waitForIdle()
    answered && requestsInFlight() == 0
}

/** Waits for what the next step uses: the app's answers, then a node with [text] that can be used. */
fun ComposeTestRule.awaitUsable(text: String, timeoutMillis: Long = 30_000) {
    awaitAnswers(timeoutMillis)
    waitUntil(timeoutMillis) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
}

/** Every text on screen, dialogs included, in tree order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val out = ArrayList<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    return out.filter { it.isNotBlank() }
}

/** Draws the activity window into target/screenshots/[name].png (NATIVE graphics mode). */
fun ActivityScenario<MainActivity>.screenshot(name: String): File {
    val out = File("target/screenshots").apply { mkdirs() }.resolve("$name.png")
    onActivity { activity ->
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return out
}
