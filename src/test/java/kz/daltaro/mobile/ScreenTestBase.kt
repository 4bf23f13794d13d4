package kz.daltaro.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.job
import kz.daltaro.mobile.stubs.AndroidKeyStoreStandIn
import kz.daltaro.mobile.stubs.PosServerStandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** MainActivity against a fresh stand-in server, started before the activity is. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
abstract class ScreenTestBase {
    val server = PosServerStandIn()
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // WorkManager and the view model factory keep the first application in statics, which outlive each test's.
            for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance")) {
                type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
            server.start()
            System.setProperty("qazan.apiUrl", server.url)
        }
        override fun after() = server.stop()
    }).around(compose)

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    val state get() = viewModel.state.value

    /** No action of the view model runs; only its guest preorder polling does. */
    fun settled() = viewModel.viewModelScope.coroutineContext.job.children.count { it.isActive } == 1
    fun <T> server(block: PosServerStandIn.() -> T): T = server.inspect(block)
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun click(text: String, index: Int = 0) { waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }; compose.onAllNodesWithText(text)[index].performClick() }
    fun type(label: String, text: String) = compose.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
    fun typeInDialog(text: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    fun login(email: String, password: String) {
        waitFor { shows("Войти") && !state.busy }
        type("Email", email)
        type("Пароль", password)
        click("Войти")
        waitFor { state.authenticated && state.data != null && settled() }
    }

    /** WorkManager's CONNECTED constraint holds only on a validated network. */
    fun validateNetwork() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStandIn.install()
    }
}
