/*
 * Turns the activity's current letter and the saved profile into a PDF and posts it, with the
 * recipient and sender, as JSON to the gateway. It leaves a readable outcome in mailResult and
 * keeps mailSending true for the whole request.
 */
package ai.openclaw.advocate

import ai.openclaw.advocate.net.postJson
import ai.openclaw.advocate.spear.SpearEngine
import android.util.Base64
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Mails the current letter as a PDF through the mail proxy ({gatewayUrl}/mail/letter); mailResult then
 * gives the tracking number or why it failed.
 */
suspend fun sendLetter(fromAddress: String, activity: MainActivity, toName: String, toAddr1: String,
                       toCity: String, toState: String, toZip: String) {
    // Set before the first suspension, so the letter dialog shows "Sending…" and disables its
    // button at once.
    activity.mailSending = true
    val prefs = activity.settings.flow.first()
    // Any throw inside becomes the "Sending failed: " text instead of escaping, including
    // postJson's "HTTP 400: …" message or a missing "tracking" field.
    activity.mailResult = runCatching {
        val pdf = SpearEngine.generateLetterPdf(activity.currentLetterNumber ?: "", activity.currentLetterCallCount,
            prefs.userFullName, fromAddress, prefs.userPhone)
        val body = JSONObject()
            .put("to", JSONObject().put("name", toName).put("address1", toAddr1).put("city", toCity)
                .put("state", toState).put("zip", toZip))
            .put("from", JSONObject().put("name", prefs.userFullName).put("address", fromAddress))
            .put("pdf", Base64.encodeToString(pdf, Base64.NO_WRAP))
        postJson("${prefs.gatewayUrl}/mail/letter", body, prefs.gatewayToken).getString("tracking")
    }.fold({ "Letter sent by certified mail. Tracking number: $it" }, { "Sending failed: ${it.message}" })
    activity.mailSending = false
}
