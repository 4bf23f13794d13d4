// The start: runs the app as its users would, here under Robolectric, against the stand-in server.
// `mvn -B test -Dtest=QazanStart` (README); -Dqazan.login=email:password also logs in, and
// -Dqazan.port=N serves the stand-in on that port instead of a free one.
package kz.daltaro.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kz.daltaro.mobile.stubs.AndroidKeyStoreStandIn
import kz.daltaro.mobile.stubs.PosServerStandIn
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class QazanStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Waits up to 15 seconds for the login button's text to appear. A timeout throws, which
        // fails the run before any input is typed.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
        System.getProperty("qazan.login")?.let { login ->
            compose.onNodeWithText("Email").performTextInput(login.substringBefore(':'))
            compose.onNodeWithText("Пароль").performTextInput(login.substringAfter(':'))
            compose.onNodeWithText("Войти").performClick()
            // The "Профиль" text appearing is the only sign used here that the login went through.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Профиль").fetchSemanticsNodes().isNotEmpty() }
        }
        // Waiting for idle lets recomposition and layout settle, so the screenshot shows the final
        // frame.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size. Under w400dp-h800dp-xhdpi (two pixels
        // per dp) that is 800 by 1600 pixels, and NATIVE graphics mode makes the draw produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, which is the module root under Maven. PNG
        // is lossless, so the quality argument of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is in target/start.png; the stand-in served ${server.url}")
    }

    companion object {
        /**
         * Set once in standIns, before any test instance exists, and then only read.
         */
        lateinit var server: PosServerStandIn

        @BeforeClass @JvmStatic fun standIns() {
            AndroidKeyStoreStandIn.install()
            // Port 0 lets the system pick a free port. The object that start returns carries the
            // port actually bound, so url is already final here.
            server = PosServerStandIn(port = Integer.getInteger("qazan.port", 0)).start()
            // Set only after start, so the URL holds the real port rather than 0.
            System.setProperty("qazan.apiUrl", server.url)
        }
    }
}
