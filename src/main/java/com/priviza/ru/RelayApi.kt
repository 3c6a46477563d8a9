package com.priviza.ru

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент relay на java.net; сетевые вызовы выполняются на Dispatchers.IO.
 */
object RelayApi {

    data class Resp(val code: Int, val body: String)

    private fun request(method: String, url: String, json: JSONObject? = null, timeoutMs: Int = 45_000): Resp {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = timeoutMs
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (json != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = json.toString().toByteArray(Charsets.UTF_8)
                setFixedLengthStreamingMode(bytes.size)
                outputStream.use { os -> os.write(bytes) }
            }
        }
        val code = conn.responseCode
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        if (code !in 200..299) {
            val detail = try {
                JSONObject(body).optString("detail", body.take(300))
            } catch (_: Exception) {
                body.take(300)
            }
            throw RelayException("Сервер $code: $detail")
        }
        return Resp(code, body)
    }

    /** POST /api/v1/send — отправить страницу. */
    suspend fun sendPage(relayUrl: String, tag: String, manifest: JSONObject, originDevice: String): Resp =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("tag", tag)
                .put("manifest", manifest)
                .put("origin_device", originDevice)
            request("POST", "${relayUrl.trimEnd('/')}/api/v1/send", payload)
        }

    /** GET /api/v1/inbox/{tag} → список страниц. */
    suspend fun listInbox(relayUrl: String, tag: String): List<JSONObject> =
        withContext(Dispatchers.IO) {
            val resp = request("GET", "${relayUrl.trimEnd('/')}/api/v1/inbox/$tag")
            val pages = JSONObject(resp.body).optJSONArray("pages") ?: JSONArray()
            (0 until pages.length()).map { pages.getJSONObject(it) }
        }

    /** GET /api/v1/inbox/{tag}/{id} → (manifest, png-байты). */
    suspend fun fetchPage(relayUrl: String, tag: String, pageId: String): Pair<JSONObject, ByteArray> =
        withContext(Dispatchers.IO) {
            val resp = request("GET", "${relayUrl.trimEnd('/')}/api/v1/inbox/$tag/$pageId")
            val data = JSONObject(resp.body)
            val manifest = data.optJSONObject("manifest") ?: throw RelayException("Нет манифеста страницы")
            val png = Crypto.b64d(data.getString("png_b64"))
            Pair(manifest, png)
        }

    /** DELETE /api/v1/inbox/{tag}/{id} — удалить с relay. */
    suspend fun deletePage(relayUrl: String, tag: String, pageId: String): Resp =
        withContext(Dispatchers.IO) {
            request("DELETE", "${relayUrl.trimEnd('/')}/api/v1/inbox/$tag/$pageId")
        }

    /** POST /api/v1/push/register — зарегистрировать push-токен. */
    suspend fun registerPush(relayUrl: String, tag: String, deviceId: String, token: String): Resp =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("tag", tag)
                .put("device_id", deviceId)
                .put("token", token)
                .put("platform", "android")
            request("POST", "${relayUrl.trimEnd('/')}/api/v1/push/register", payload)
        }
}
