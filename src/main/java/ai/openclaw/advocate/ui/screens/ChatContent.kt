/*
 * Draws the whole UI from two sources: settings collected from SettingsManager.flow, and the
 * activity's observable state (messages, isThinking, currentLetter, mailSending, mailResult,
 * premiumKeyError). Input goes back through the activity. Typed text goes to sendUserMessage,
 * while chips and wedge buttons pass strings to handleAction. Dialog saves launch the activity's
 * suspend extensions on lifecycleScope. A single dialog state shows at most one of the three
 * dialogs, and each dialog closes through the shared close lambda, which clears that state.
 */
package ai.openclaw.advocate.ui.screens

import ai.openclaw.advocate.MainActivity
import ai.openclaw.advocate.data.AppSettings
import ai.openclaw.advocate.dismissPremium
import ai.openclaw.advocate.markPremiumJoined
import ai.openclaw.advocate.saveName
import ai.openclaw.advocate.saveUserFullName
import ai.openclaw.advocate.saveUserProfile
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** A chat message on screen; wedgeId is the WedgeType name of a premium prompt. */
data class Msg(val text: String, val isUser: Boolean, val isAction: Boolean = false, val wedgeId: String? = null)

/**
 * Which dialog is open; null in ChatContent's dialog state means none.
 */
private enum class Dialog { LETTER, PREMIUM, PROFILE }

/** The one screen: top bar, the chat, the input row, and the letter, premium and profile dialogs. */
@Composable
fun ChatContent(activity: MainActivity) {
    // Until DataStore first emits, prefs is a default AppSettings, so the top bar briefly shows
    // the default name and the Premium button.
    val prefs by activity.settings.flow.collectAsState(AppSettings())
    // Plain remember: the open dialog and the typed text are lost if the activity is recreated.
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    var input by remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(prefs.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                TextButton({ dialog = Dialog.PROFILE }) { Text("Profile") }
                // Shown only while the user has neither joined nor pressed "Not now", since that
                // press stores a nonzero premiumDismissedAt.
                if (!prefs.premiumJoined && prefs.premiumDismissedAt == 0L) TextButton({ dialog = Dialog.PREMIUM }) { Text("Premium") }
            }
            val listState = rememberLazyListState()
            // Keyed on the message count, so the list jumps to the newest item whenever the count
            // changes; it is skipped when empty, where lastIndex would be -1.
            LaunchedEffect(activity.messages.size) { if (activity.messages.isNotEmpty()) listState.scrollToItem(activity.messages.lastIndex) }
            LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Branch order matters: a message with a wedgeId is drawn as a card even if
                // isAction is set, action chips come next, and everything else is a bubble aligned
                // by sender.
                items(activity.messages) { m ->
                    when {
                        m.wedgeId != null -> Card {
                            Text(m.text, Modifier.padding(12.dp))
                            Row {
                                TextButton({ dialog = Dialog.PREMIUM }) { Text("Upgrade") }
                                // The wedge type name rides after the prefix, as in
                                // "WEDGE_DISMISS:CALL_SCAN". The tests show "Maybe later" storing
                                // Long.MAX_VALUE and "Remind me later" storing a negative
                                // dismissal.
                                TextButton({ activity.handleAction("WEDGE_DISMISS:${m.wedgeId}", prefs) }) { Text("Maybe later") }
                                TextButton({ activity.handleAction("WEDGE_REMIND_LATER:${m.wedgeId}", prefs) }) { Text("Remind me later") }
                            }
                        }
                        m.isAction -> OutlinedButton({
                            activity.handleAction(m.text, prefs)
                            // handleAction runs first; then any chip whose text starts with "View
                            // Letter" also opens the letter dialog.
                            if (m.text.startsWith("View Letter")) dialog = Dialog.LETTER
                        }) { Text(m.text) }
                        else -> Box(Modifier.fillMaxWidth(), contentAlignment = if (m.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
                            Surface(color = MaterialTheme.colorScheme.run { if (m.isUser) primaryContainer else surfaceVariant },
                                shape = MaterialTheme.shapes.medium) { Text(m.text, Modifier.padding(10.dp)) }
                        }
                    }
                }
            }
            if (activity.isThinking) Text("Thinking…", Modifier.padding(horizontal = 12.dp))
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Message") })
                Button({
                    // Blank input is cleared without being sent; otherwise the trimmed text goes
                    // out with the name, URL and token from this composition's prefs.
                    if (input.isNotBlank()) activity.sendUserMessage(input.trim(), prefs.name, prefs.gatewayUrl, prefs.gatewayToken)
                    input = ""
                }) { Text("Send") }
            }
        }
    }
    // Setting dialog to null removes the dialog from composition, which drops its remembered
    // fields.
    val close = { dialog = null }
    when (dialog) {
        Dialog.LETTER -> LetterDialog(activity, prefs, close)
        Dialog.PREMIUM -> PremiumDialog(activity, close)
        Dialog.PROFILE -> ProfileDialog(activity, prefs, close)
        null -> {}
    }
}

@Composable
private fun LetterDialog(activity: MainActivity, prefs: AppSettings, close: () -> Unit) {
    // Five recipient fields in the order name, street, city, state, ZIP, matching the index order
    // passed to sendLetterViaProxy; they start empty each time the dialog opens.
    val to = remember { mutableStateListOf("", "", "", "", "") }
    // The send button is enabled only while a letter exists and no send is running, so a second
    // tap can't start another request mid-flight.
    AlertDialog(onDismissRequest = close, title = { Text("Your letter") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(activity.currentLetter ?: "No letter yet.", fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                Fields(listOf("Recipient name", "Street", "City", "State", "ZIP"), to)
                // mailResult is not reset when the dialog reopens, so the last outcome stays
                // visible until the next send.
                Text(if (activity.mailSending) "Sending…" else activity.mailResult ?: "")
            }
        },
        confirmButton = {
            TextButton({ activity.sendLetterViaProxy(prefs, to[0], to[1], to[2], to[3], to[4], prefs.userAddress) },
                enabled = activity.currentLetter != null && !activity.mailSending) { Text("Send by certified mail") }
        },
        dismissButton = { TextButton(close) { Text("Close") } })
}

@Composable
private fun PremiumDialog(activity: MainActivity, close: () -> Unit) {
    var key by remember { mutableStateOf("") }
    // "Not now" saves the dismissal in the background and closes at once; that hides the top bar's
    // Premium button from then on.
    AlertDialog(onDismissRequest = close, title = { Text("Advocate Premium") },
        text = {
            Column {
                Text("Unlimited filings, no prompts.")
                OutlinedTextField(key, { key = it }, label = { Text("Premium key") }, singleLine = true,
                    isError = activity.premiumKeyError != null)
                activity.premiumKeyError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton({
                // On success the error is cleared and the dialog closes without waiting for the
                // premiumJoined write; on failure the message appears under the field, which is
                // marked as an error.
                if (activity.isValidPremiumKey(key)) {
                    activity.premiumKeyError = null
                    activity.lifecycleScope.launch { activity.markPremiumJoined() }
                    close()
                } else activity.premiumKeyError = "That key isn't valid."
            }) { Text("Activate") }
        },
        dismissButton = { TextButton({ activity.lifecycleScope.launch { activity.dismissPremium() }; close() }) { Text("Not now") } })
}

@Composable
private fun ProfileDialog(activity: MainActivity, prefs: AppSettings, close: () -> Unit) {
    // Seven fields: the first three are prefilled from settings, while street, city, state and ZIP
    // always start empty because only the joined address line is stored.
    val f = remember { mutableStateListOf(prefs.name, prefs.userFullName, prefs.userPhone, "", "", "", "") }
    var agreed by remember { mutableStateOf(prefs.agreedToFee) }
    AlertDialog(onDismissRequest = close, title = { Text("Profile") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Fields(listOf("Advocate's name", "Your full name", "Phone", "Street", "City", "State", "ZIP"), f)
                // The whole row is toggleable, so tapping the label flips the box; the Checkbox
                // gets a null handler and does not take clicks itself.
                Row(Modifier.toggleable(agreed) { agreed = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(agreed, null)
                    Text("I agree to the 50% recovery fee")
                }
            }
        },
        confirmButton = {
            TextButton({
                // The name is saved before the profile within one coroutine, and close() runs
                // without waiting for either write.
                activity.lifecycleScope.launch {
                    activity.saveName(f[0])
                    // Only a checked agreement saves phone, address and agreement with the current
                    // time. Otherwise only the full name is saved, dropping any phone or address
                    // typed, and an earlier agreement stays stored.
                    if (agreed) activity.saveUserProfile(f[1], f[2], f[3], f[4], f[5], f[6], true, System.currentTimeMillis())
                    else activity.saveUserFullName(f[1])
                }
                close()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(close) { Text("Cancel") } })
}

/**
 * Pairs labels[i] with values[i]; values needs at least as many entries as labels, and each edit
 * writes back into the snapshot list, which recomposes that field.
 */
@Composable
private fun Fields(labels: List<String>, values: SnapshotStateList<String>) = labels.forEachIndexed { i, label ->
    OutlinedTextField(values[i], { values[i] = it }, label = { Text(label) }, singleLine = true)
}
