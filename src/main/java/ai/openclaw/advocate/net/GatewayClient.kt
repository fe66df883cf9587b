package ai.openclaw.advocate.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

data class ChatMessage(val role: String, val content: String)

/** Chat through the LLM gateway's OpenAI-style completions endpoint. */
class GatewayClient {
    /** The reply's text, or the failure as it was thrown. */
    suspend fun chat(history: List<ChatMessage>, gatewayUrl: String, token: String): Result<String> = runCatching {
        val body = JSONObject().put("messages", JSONArray(history.map {
            JSONObject().put("role", it.role).put("content", it.content)
        }))
        postJson("$gatewayUrl/v1/chat/completions", body, token)
            .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
    }
}

/** POSTs [body] to [url] (with a bearer token when one is set) and returns the JSON answer; throws on a non-2xx answer. */
internal suspend fun postJson(url: String, body: JSONObject, token: String): JSONObject = withContext(Dispatchers.IO) {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        c.setRequestProperty("Content-Type", "application/json")
        if (token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        if (c.responseCode !in 200..299)
            throw IOException("HTTP ${c.responseCode}: ${c.errorStream?.bufferedReader()?.readText().orEmpty()}")
        JSONObject(c.inputStream.bufferedReader().readText())
    } finally {
        c.disconnect()
    }
}
