/*
 * Prepares each screen test. A new PosServerStandIn is started and the API address set before
 * createAndroidComposeRule launches MainActivity. Helpers then find nodes by text, type into
 * fields, log in and read the view model's state. Every wait gives up after 30 seconds, and the
 * xlarge qualifier runs the screens at a large screen size.
 */
package kz.daltaro.mobile

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kz.daltaro.mobile.stubs.AndroidKeyStoreStandIn
import kz.daltaro.mobile.stubs.PosServerStandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity against a fresh stand-in server, started before the activity is. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
abstract class ScreenTestBase {
    val server = PosServerStandIn()
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule runs first, so the statics are reset and the server is listening before the
     * activity starts, and the server stops only after the activity has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            forgetStaticInstances()
            server.start()
            System.setProperty("qazan.apiUrl", server.url)
        }
        override fun after() = server.stop()
    }).around(compose)

    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Fetched from the activity's own store, so it is the same instance the screens use; state
     * reads its current value on each access.
     */
    val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    val state get() = viewModel.state.value

    fun <T> server(block: PosServerStandIn.() -> T): T = server.inspect(block)
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits until at least index + 1 nodes carry the text, then clicks the node at index.
     */
    fun click(text: String, index: Int = 0) { waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }; compose.onAllNodesWithText(text)[index].performClick() }
    fun type(label: String, text: String) = compose.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
    /**
     * Targets the text field inside an open dialog and replaces its whole content.
     */
    fun typeInDialog(text: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    fun login(email: String, password: String) {
        waitFor { shows("Войти") && !state.busy }
        type("Email", email)
        type("Пароль", password)
        click("Войти")
        // Finishes only once the data has loaded and only the polling coroutine is still running,
        // so a test's first step never races the post-login work.
        waitFor { state.authenticated && state.data != null && viewModel.settled() }
    }

    /**
     * Installs the keystore replacement once, before any screen test in the class starts the
     * activity.
     */
    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStandIn.install()
    }
}
