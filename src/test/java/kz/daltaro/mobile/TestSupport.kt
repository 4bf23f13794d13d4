package kz.daltaro.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.job
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** WorkManager and the view model factory keep the first application in statics, which outlive each test's. */
fun forgetStaticInstances() {
    for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance")) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/** WorkManager's CONNECTED constraint holds only on a validated network. */
fun validateNetwork(context: Context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** No action of the view model runs; only its guest preorder polling does. */
fun AppViewModel.settled() = viewModelScope.coroutineContext.job.children.count { it.isActive } == 1

/** Waits with the main looper idled, which WorkManager hands its progress to. */
fun until(condition: () -> Boolean) {
    repeat(3_000) { if (condition()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    fail("condition not met")
}

/** A test's own HTTP server: answers with [reply] and keeps each request's path, cookie and body. */
class ScriptedServer {
    data class Request(val path: String, val cookie: String?, val body: JSONObject)
    val requests = mutableListOf<Request>()
    @Volatile var reply: (JSONObject) -> Pair<Int, String> = { 200 to "{}" }
    @Volatile var setCookie: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
            synchronized(requests) { requests += Request(exchange.requestURI.path, exchange.requestHeaders.getFirst("Cookie"), body) }
            val (status, text) = reply(body)
            setCookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    fun sent(action: String) = synchronized(requests) { requests.lastOrNull { it.body.optString("action") == action }?.body }
    fun stop() = server.stop(0)
}
