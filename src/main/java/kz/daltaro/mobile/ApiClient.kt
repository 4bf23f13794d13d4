/*
 * Wraps the point-of-sale backend's JSON HTTP API and keeps the session cookie in encrypted
 * preferences between calls. Each public method builds a path and an optional JSON body, then
 * passes them to request. That method runs on the IO dispatcher, attaches the stored cookie and
 * saves any cookie the server sets. It also turns failed responses into ApiException with a
 * readable message. The constructor moves a cookie from older plain preferences into the encrypted
 * store, and logout or any 401 clears it.
 */
package kz.daltaro.mobile

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient(context: Context) {
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "qazan_session_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    init {
        // Move a cookie left in the old unencrypted preferences into the encrypted store once.
        val legacy = context.getSharedPreferences("qazan_session", Context.MODE_PRIVATE)
        val oldValue = legacy.getString("cookie", null)
        if (oldValue != null) {
            // An encrypted cookie that already exists wins over the legacy one, and the legacy
            // copy is removed either way, so the move happens at most once.
            if (!preferences.contains("cookie")) preferences.edit().putString("cookie", oldValue).apply()
            legacy.edit().remove("cookie").apply()
        }
    }

    suspend fun login(email: String, password: String): JSONObject =
        request("auth/login", "POST", JSONObject().put("email", email).put("password", password))

    suspend fun logout() {
        // A failed server logout is ignored so the local cookie is still cleared below.
        runCatching { request("auth/logout", "POST", JSONObject()) }
        preferences.edit().remove("cookie").apply()
    }

    /**
     * A blank locationId leaves out the query; otherwise it is URL-encoded, e.g. "a b" becomes
     * "?locationId=a+b".
     */
    suspend fun bootstrap(locationId: String = ""): Bootstrap =
        Bootstrap.fromJson(request("mobile/bootstrap" + if (locationId.isBlank()) "" else "?locationId=${URLEncoder.encode(locationId, "UTF-8")}"))
    suspend fun action(payload: JSONObject): JSONObject = request("mobile/actions", "POST", payload)
    suspend fun guestPreorders(locationId: String = ""): List<GuestPreorder> =
        guestPreordersFromJson(request("mobile/preorders" + if (locationId.isBlank()) "" else "?locationId=${URLEncoder.encode(locationId, "UTF-8")}"))
    suspend fun dashboard(): JSONObject = request("dashboard")
    suspend fun admin(): JSONObject = request("admin")
    suspend fun cash(action: JSONObject): JSONObject = request("cash", "POST", action)
    suspend fun sale(action: JSONObject): JSONObject = request("sales", "POST", action)

    /**
     * The base URL comes from the qazan.apiUrl system property when it is set. Only "POST" and
     * "PATCH" send a body, and they send "{}" when body is null; any other method string becomes a
     * GET and drops the body.
     */
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url("${System.getProperty("qazan.apiUrl", "https://pos-backend.example/api/v2")}/$path")
            .header("Accept", "application/json")
            .header("User-Agent", "DaltaRo-Android/1.1.4")
        preferences.getString("cookie", null)?.let { builder.header("Cookie", it) }
        val requestBody = body?.toString()?.toRequestBody(jsonType)
        when (method) {
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(jsonType))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(jsonType))
            else -> builder.get()
        }

        http.newCall(builder.build()).execute().use { response ->
            response.headers("Set-Cookie").firstOrNull()?.let {
                // Only the first Set-Cookie header is kept, trimmed to its name=value part, e.g.
                // "sid=abc; Path=/" stores "sid=abc", replacing the earlier cookie.
                preferences.edit().putString("cookie", it.substringBefore(';')).apply()
            }
            val text = response.body?.string().orEmpty()
            // A body that is not JSON, such as an HTML page or empty text, is wrapped as a message
            // field so readableError can still show it; empty text ends up as the generic server
            // error.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("message", text))
            if (!response.isSuccessful) {
                // Dropping the cookie on 401 makes the next call go out without a session.
                if (response.code == 401) preferences.edit().remove("cookie").apply()
                throw ApiException(response.code, readableError(json))
            }
            json
        }
    }

    private fun readableError(json: JSONObject): String {
        // A non-blank server message takes precedence over the error-code mapping.
        json.optString("message").takeIf(String::isNotBlank)?.let { return it }
        val error = json.optString("error")
        return when (error) {
            "operation_forbidden" -> "Недостаточно прав для этой операции"
            "table_not_found" -> "Выбранный стол больше недоступен"
            "table_occupied" -> "Этот стол уже занят другим заказом"
            "order_not_editable" -> "Заказ уже нельзя изменить"
            "print_route_not_configured" -> {
                // Blank workshop names are shown as the main kitchen and duplicates are removed; a
                // missing or empty array leaves names blank, so the generic kitchen wording is
                // used.
                val names = json.optJSONArray("workshops")
                    ?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).ifBlank { "основной кухни" } } }
                    ?.distinct()
                    ?.joinToString(", ")
                    .orEmpty()
                "Не настроен сетевой принтер для ${names.ifBlank { "кухни" }}. Обратитесь к администратору."
            }
            "stop_list_confirmation_required" -> "Позиция находится в стоп-листе. Обновите меню и подтвердите добавление повторно"
            else -> error.ifBlank { "Ошибка сервера" }
        }
    }
}
