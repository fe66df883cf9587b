/*
 * Runs the app's single chat screen and holds its state: the visible message list, the thinking
 * flag, letter and mail fields, and a bounded chat history sent to GatewayClient. On launch it
 * wipes local storage once per migration version, replays persisted messages, and watches the
 * settings flow so that permissions are requested whenever the shown flag turns false. Onboarding
 * moves through spear steps 1 to 3 by action chips: DNC registration, a call-log scan by
 * SpearEngine, then letter generation. Chat replies and upsell wedges are added to state and
 * stored through SettingsManager, either one at a time or by rewriting the whole list.
 */
package ai.openclaw.advocate

import ai.openclaw.advocate.data.AppSettings
import ai.openclaw.advocate.data.SettingsManager
import ai.openclaw.advocate.data.StoredMsg
import ai.openclaw.advocate.net.ChatMessage
import ai.openclaw.advocate.net.GatewayClient
import ai.openclaw.advocate.spear.SpearEngine
import ai.openclaw.advocate.spear.WedgeType
import ai.openclaw.advocate.spear.shouldShowWedge
import ai.openclaw.advocate.ui.screens.ChatContent
import ai.openclaw.advocate.ui.screens.Msg
import ai.openclaw.advocate.ui.theme.AdvocateTheme

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.io.File

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Compose reads the observable fields below directly through ChatContent, which receives this
 * activity, so changing them recomposes the screen.
 */
class MainActivity : ComponentActivity() {

    internal var currentLetterCallCount = 0
    internal var currentLetterNumber: String? = null

    // Wedge tracking
    private var sessionWedgeCount = 0                      // reset per app launch

    internal val settings  by lazy { SettingsManager(this) }
    internal val gateway    = GatewayClient()

    internal val messages      = mutableStateListOf<Msg>()
    /**
     * Only this class can set it. It is true only while a call-log scan or a gateway request is
     * running.
     */
    internal var isThinking    by mutableStateOf(false)
        private set
    internal var currentLetter by mutableStateOf<String?>(null)
    internal var mailSending   by mutableStateOf(false)
    internal var mailResult    by mutableStateOf<String?>(null)
    internal var premiumKeyError by mutableStateOf<String?>(null)

    /**
     * The conversation sent to the gateway as role/text pairs. It is kept apart from messages so
     * that action chips and wedges never reach the model.
     */
    private val history = mutableListOf<ChatMessage>()

    /**
     * Whatever the user grants or denies, the result marks the permission step as shown, so the
     * sequence is not repeated.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        lifecycleScope.launch { markPermsShown() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Migration: once per migration version, wipe DataStore files, shared prefs and cache
        val migPrefs = getSharedPreferences(MIGRATION_PREF, MODE_PRIVATE)
        // The stored version defaults to 0, so a first install always runs the wipe. Raising
        // MIGRATION_VERSION runs it again on the next launch.
        val lastVersion = migPrefs.getInt("last_version", 0)
        if (lastVersion < MIGRATION_VERSION) {
            try {
                // Old DataStore files
                File(filesDir, "datastore").deleteRecursively()
                // Every file in shared_prefs
                val spDir = File(filesDir, "../shared_prefs")
                if (spDir.exists()) spDir.listFiles()?.forEach { it.delete() }
                // Cache dir
                cacheDir?.deleteRecursively()
            } catch (_: Exception) {}
            // The version is written even if the deletes threw, because the catch above swallows
            // every exception, so a failed wipe is not retried.
            migPrefs.edit().putInt("last_version", MIGRATION_VERSION).apply()
        }
        // Replay saved messages, or the intro if the spear already started
        lifecycleScope.launch {
            val prefs = settings.flow.first()
            // Nothing is replayed until permissions have been handled, because the chat only
            // starts after that step.
            if (prefs.permsShown) {
                val saved = settings.loadMessages()
                if (saved.isNotEmpty()) {
                    // Messages replayed from DataStore — skip intro
                    messages.addAll(saved.map { Msg(it.text, it.isUser, it.isAction, it.wedgeId) })
                } else if (prefs.spearStep > 0) {
                    // No saved messages but spear already started — replay intro
                    replaySpearIntro()
                    // The replayed intro is saved at once, so the next launch takes the
                    // saved-messages branch instead.
                    persistMessages()
                }
            }
        }

        // Clear the chat when the perms-shown flag is reset
        lifecycleScope.launch { settings.flow.collect(PermsShownCollector(this@MainActivity)) }

        // Show permissions sequence ONLY if not already shown
        lifecycleScope.launch {
            // Starting at null makes the first emission count as a change. The effect is that
            // requestPerms runs only when permsShown moves to false, not on every settings update.
            var prevPermsShown: Boolean? = null
            settings.flow.collect { prefs ->
                if (prevPermsShown != prefs.permsShown) {
                    prevPermsShown = prefs.permsShown
                    if (!prefs.permsShown) requestPerms()
                }
            }
        }

        setContent {
            AdvocateTheme {
                ChatContent(this@MainActivity)
            }
        }
    }

    internal fun requestPerms() {
        // POST_NOTIFICATIONS exists only from API 33, so it is left out on older devices.
        val notifPerm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.POST_NOTIFICATIONS else null
        val perms = listOfNotNull(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            notifPerm
        ).filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        // When every permission is already granted, no dialog is launched and the launcher
        // callback never fires, so the flag has to be set here instead.
        if (perms.isEmpty()) { lifecycleScope.launch { markPermsShown() } }
        else permLauncher.launch(perms)
    }

    /**
     * Spear-themed onboarding. Starts the sequence:
     * DNC registration → call scan → C&D letter.
     */
    internal fun startSpear() {
        lifecycleScope.launch {
            // Step 1 is recorded before the messages are added. If persisting later fails,
            // onCreate can still rebuild the intro through replaySpearIntro because the step is
            // above 0.
            settings.setSpearStep(1)
            addAssistantMsg("Hi! I'm your Advocate. Let me start protecting your phone right now.")
            addAssistantMsg(
                "First, let's make sure you're on the Do Not Call Registry. " +
                "It takes 31 days to activate — so the sooner we do this, the better. " +
                "Tap below to open donotcall.gov. You'll need to complete a CAPTCHA manually, " +
                "then come back here."
            )
            addActionMsg("Open DNC Registration →")
            persistMessages()
        }
    }

    /**
     * Re-add the spear intro messages without changing the spear step —
     * used when the spear already started but no saved messages exist.
     */
    private fun replaySpearIntro() {
        addAssistantMsg("Hi! I'm your Advocate. Let me start protecting your phone right now.")
        addAssistantMsg(
            "First, let's make sure you're on the Do Not Call Registry. " +
            "It takes 31 days to activate — so the sooner we do this, the better. " +
            "Tap below to open donotcall.gov. You'll need to complete a CAPTCHA manually, " +
            "then come back here."
        )
        addActionMsg("Open DNC Registration →")
    }

    /** Handle action chip taps. */
    internal fun handleAction(action: String, prefs: AppSettings) {
        when {
            // Chips are routed by label prefix, so the chip text built in addActionMsg calls must
            // keep these exact prefixes.
            action.startsWith("Open DNC") -> {
                // Open donotcall.gov in browser
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://donotcall.gov"))
                startActivity(intent)
                lifecycleScope.launch {
                    settings.setSpearStep(2)
                    addAssistantMsg("Good. Registration takes 31 days to activate. Now let me check your call history for robocallers.")
                    addActionMsg("Scan My Calls →")
                    persistMessages()
                }
            }
            action.startsWith("Scan") -> {
                lifecycleScope.launch {
                    isThinking = true
                    addAssistantMsg("Scanning your call log…")
                    // scanCalls is awaited inside the coroutine, so the thinking flag covers the
                    // whole scan.
                    val suspects = SpearEngine.scanCalls(this@MainActivity)
                    isThinking = false

                    settings.setSpearStep(3)
                    if (suspects.isEmpty()) {
                        addAssistantMsg(
                            "Good news — I don't see any repeat callers in your recent history. " +
                            "I'll keep monitoring. You can ask me anything in the meantime."
                        )
                    } else {
                        // The first suspect is the one reported as the top caller.
                        val top = suspects.first()
                        // Damages are computed as count times 500 and 1500 and formatted with US
                        // grouping. For example, 7 calls gives $3,500 and $10,500.
                        addAssistantMsg(
                            "I found ${suspects.size} potential robocaller${if (suspects.size == 1) "" else "s"}. " +
                            "The top one, ${top.number}, has called you ${top.count} times in the past 30 days.\n\n" +
                            "Under the TCPA, each unwanted call is worth $500. " +
                            "That's \$${String.format(java.util.Locale.US, "%,d", top.count * 500)} in potential damages — " +
                            "and \$${String.format(java.util.Locale.US, "%,d", top.count * 1500)} if they continue after this letter.\n\n" +
                            "Want me to generate a cease & desist letter?"
                        )
                        // The number is embedded in the label and recovered by the Generate C&D
                        // branch, so this format and that parsing must stay in step.
                        addActionMsg("Generate C&D Letter for ${top.number} →")
                        checkAndAddWedge(WedgeType.CALL_SCAN,
                            "We found ${suspects.size} number${if (suspects.size != 1) "s" else ""} " +
                            "that look like spam callers.\n🔓 Premium users automatically send demand letters to all of them.")
                    }
                    persistMessages()
                }
            }
            action.startsWith("Generate C&D") -> {
                // For example, "Generate C&D Letter for +15550100 →" yields "+15550100".
                val number = action.removePrefix("Generate C&D Letter for ")
                    .removeSuffix(" →")
                lifecycleScope.launch {
                    handleActionLetter(prefs, number)
                }
            }
            action.startsWith("View Letter") -> {
                // No action needed
            }
            // Wedge dismissal — user chose "Maybe later"
            action.startsWith("WEDGE_DISMISS:") -> {
                val typeName = action.removePrefix("WEDGE_DISMISS:")
                // Long.MAX_VALUE marks a permanent dismissal, while remind-later stores a negative
                // value, so the two cases can be told apart by sign.
                lifecycleScope.launch { settings.setWedgeDismissal(typeName, Long.MAX_VALUE) }
            }
            // Wedge re-prompt later
            action.startsWith("WEDGE_REMIND_LATER:") -> {
                val typeName = action.removePrefix("WEDGE_REMIND_LATER:")
                // Store the negated current time as the dismissal value
                lifecycleScope.launch { settings.setWedgeDismissal(typeName, -System.currentTimeMillis()) }
            }
        }
    }

    /**
     * The user message is shown and added to history right away. Storage, the gateway call and the
     * reply all happen in a coroutine afterwards.
     */
    internal fun sendUserMessage(text: String, advocateName: String, gatewayUrl: String, token: String) {
        messages.add(Msg(text, true))
        // Trimming happens before the request, so at most 40 entries are sent. The assistant reply
        // added later can leave the list at 41 until the next send.
        history.add(ChatMessage("user", text))

        // Trim history to the last 40 entries
        if (history.size > 40) history.subList(0, history.size - 40).clear()

        lifecycleScope.launch {
            // Persist user message
            settings.appendMessage(StoredMsg(text, true, false, System.currentTimeMillis()))
            settings.incrementExchangeCount()

            // Check if we're at a milestone for the usage wedge
            val prefs = settings.flow.first()
            // The count is read after incrementExchangeCount, so it already includes this
            // exchange. The first message yields 1, assuming the count starts at 0.
            val count = prefs.exchangeCount

            isThinking = true
            val result = gateway.chat(history.toList(), gatewayUrl, token)
            isThinking = false

            // A failed request still produces a reply. It is added to history and storage like a
            // normal answer, and a null error message falls through to the generic text.
            val reply = result.getOrElse { e ->
                when {
                    e.message?.contains("connect") == true || e.message?.contains("timeout") == true ->
                        "I need internet to help with that — check your connection and try again."
                    else ->
                        "Something went wrong. Try again in a moment."
                }
            }
            history.add(ChatMessage("assistant", reply))
            messages.add(Msg(reply, false))

            // Persist assistant reply
            settings.appendMessage(StoredMsg(reply, false, false, System.currentTimeMillis()))

            // Check usage milestone wedges
            if (count in listOf(5, 25, 45)) {
                checkAndAddWedge(WedgeType.USAGE_WARNING,
                    "You've used $count of your 50 free messages this month.\n" +
                    "🔓 Premium gives you 500 messages per month + all the automation.")
            }
        }
    }

    /** Send the current letter via the mail proxy. */
    internal fun sendLetterViaProxy(prefs: AppSettings, toName: String, toAddr1: String,
                                   toCity: String, toState: String, toZip: String, fromAddress: String) {
        lifecycleScope.launch {
            // Only the fromAddress, the activity and the recipient fields are passed to
            // sendLetter.
            sendLetter(fromAddress, this@MainActivity, toName, toAddr1, toCity, toState, toZip)
        }
    }

    /** Append a plain assistant message to the chat (non-blocking). */
    internal fun addAssistantMsg(text: String) {
        // This changes only in-memory state. Callers must call persistMessages for the message to
        // survive a restart.
        messages.add(Msg(text, false))
    }

    /** Append an action chip message to the chat. */
    internal fun addActionMsg(label: String) {
        messages.add(Msg(label, false, isAction = true))
    }

    /**
     * Show a wedge in chat if eligible and persist it.
     */
    internal suspend fun checkAndAddWedge(type: WedgeType, text: String) {
        val prefs = settings.flow.first()
        // Each wedge that is shown raises the session count before the next check. The wedge is
        // stored at once, tagged with the type name as its wedgeId, so a replay restores it as a
        // wedge.
        if (shouldShowWedge(prefs.premiumJoined, prefs.wedgeDismissals, sessionWedgeCount, type)) {
            sessionWedgeCount++
            messages.add(Msg(text, false, wedgeId = type.name))
            settings.appendMessage(StoredMsg(text, false, false, System.currentTimeMillis(), type.name))
        }
    }

    /** Persist all in-memory messages to DataStore. */
    internal suspend fun persistMessages() {
        // Each list index replaces the timestamp, so the stored order follows the on-screen order.
        // The whole list is rewritten, replacing anything saved earlier by appendMessage.
        val stored = messages.mapIndexed { i, m ->
            StoredMsg(m.text, m.isUser, m.isAction, i.toLong(), m.wedgeId)
        }
        settings.saveMessages(stored)
    }

    /**
     * The input is trimmed and uppercased, then compared with a key built for each listed name.
     * Each key is an uppercase hex HMAC-SHA256 whose first 12 characters are grouped in fours: a
     * hash starting 1A2B3C4D5E6F gives ADV-1A2B-3C4D-5E6F.
     */
    internal fun isValidPremiumKey(key: String): Boolean {
        // Keys derived from HMAC-SHA256 of each known user name:
        // ADV-XXXX-YYYY-ZZZZ where XXXX = first 4 hex uppercase, etc.
        val secret = "PREMIUM_KEY_SECRET"
        val algo = "HmacSHA256"
        for (user in listOf("AVERY", "QUINN")) {
            // A new Mac is created and initialised for each name, so no state carries over between
            // comparisons.
            val mac = Mac.getInstance(algo)
            mac.init(SecretKeySpec(secret.toByteArray(), algo))
            val hash = mac.doFinal(user.toByteArray()).joinToString("") { "%02X".format(it) }
            val expected = "ADV-${hash.substring(0, 4)}-${hash.substring(4, 8)}-${hash.substring(8, 12)}"
            if (key.trim().uppercase() == expected) return true
        }
        return false
    }

    companion object {
        private const val MIGRATION_PREF = "advocate_migration"
        /**
         * Raise this value to make every install run the storage wipe in onCreate once more.
         */
        private const val MIGRATION_VERSION = 4
    }
}
