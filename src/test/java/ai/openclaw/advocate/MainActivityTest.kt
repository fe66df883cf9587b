/*
 * Drives MainActivity under Robolectric as a user would, finding Compose nodes by their text in
 * the semantics trees of the activity window and any showing dialog, then running their click,
 * set-text and scroll actions. FakeProviders serves canned call-log and contact rows from its
 * companion lists, which each scan sets before registering it. Coroutines and DataStore writes
 * finish off the test thread, so checks poll with idleUntil, pumping the main looper until a
 * condition holds. Tests that need the network start the Gateway stub on the port of the default
 * gateway URL and stop it in finally.
 */
package ai.openclaw.advocate

import ai.openclaw.advocate.spear.WedgeType
import ai.openclaw.advocate.spear.shouldShowWedge
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.CallLog.AUTHORITY
import android.provider.CallLog.Calls
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Gateway

/**
 * Milliseconds in a day, used to backdate calls and to build dismissal times.
 */
private const val DAY = 24L * 60 * 60 * 1000
/**
 * These chip texts are matched exactly, so any change to the activity's wording breaks the tests
 * that use them.
 */
private const val INTRO = "Open DNC Registration →"
private const val LETTER_CHIP = "Generate C&D Letter for +15550100199 →"

/** The call log and contacts; the call log answers the dialed-numbers and the 30-day queries by their selections. */
class FakeProviders : ContentProvider() {
    /**
     * Any authority other than the call log gets the contacts cursor, with one "data1" column
     * holding each contact number.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        if (uri.authority != AUTHORITY) MatrixCursor(arrayOf("data1")).apply { contacts.forEach { addRow(arrayOf(it)) } }
        else MatrixCursor(arrayOf(Calls.NUMBER, Calls.DATE, Calls.TYPE)).apply {
            // A selection starting with Calls.TYPE marks the dialed-numbers query, which returns
            // only outgoing rows. Any other call-log query returns non-outgoing rows newer than
            // the cutoff in args[0], newest first. A null selection throws.
            val dialed = selection!!.startsWith(Calls.TYPE)
            calls.filter { (_, date, type) -> if (dialed) type == Calls.OUTGOING_TYPE else date > args!![0].toLong() && type != Calls.OUTGOING_TYPE }
                .sortedByDescending { it.second }.forEach { addRow(arrayOf(it.first, it.second, it.third)) }
        }
    /**
     * Read-only: inserts, updates and deletes change nothing.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Kept in the companion so the provider instance Robolectric creates sees what the test
         * set; the lists persist between tests, so scan always sets both.
         */
        var calls = listOf<Triple<String, Long, Int>>()
        var contacts = listOf<String>()
    }
}

@OptIn(ExperimentalComposeUiApi::class)   // measureAndLayoutForTest: Robolectric draws nothing, so Compose lays out only when asked
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val looper get() = shadowOf(getMainLooper())
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Up to 500 rounds with a 10 ms sleep, roughly five seconds plus idling. The check comes after
     * each idle, so a condition that is already true returns on the first round. The error is
     * thrown only when every round fails.
     */
    private fun idleUntil(cond: () -> Boolean) {
        repeat(500) {
            looper.idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /** Runs [body] on a started MainActivity (all permissions granted: once the intro is there), then closes it. */
    private fun withApp(grant: Boolean = true, body: MainActivity.() -> Unit) {
        // With permissions granted before setup the activity posts the intro without asking. With
        // grant false, body runs right after setup, while the permission request is still
        // unanswered.
        if (grant) app.grantPermissions(READ_CALL_LOG, READ_CONTACTS, POST_NOTIFICATIONS)
        try {
            // use destroys the activity after body; the finally idles the looper so queued work
            // still runs when body throws.
            Robolectric.buildActivity(MainActivity::class.java).use {
                val activity = it.setup().get()
                if (grant) idleUntil { INTRO in activity.texts() }
                activity.body()
            }
        } finally {
            looper.idle()
        }
    }

    /**
     * Texts in message order; index lookups below count from the first message.
     */
    private fun MainActivity.texts() = messages.map { it.text }
    /**
     * Reads a fresh snapshot on each access; a write launched elsewhere may not have landed yet,
     * hence the idleUntil around such reads.
     */
    private val MainActivity.prefs get() = runBlocking { settings.flow.first() }

    // The screen as a user sees it: the Compose semantics of the activity and its dialogs; a message is scrolled to first.
    private fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }
    /**
     * Each root is measured and laid out before reading, and the unmerged tree is taken, so text
     * inside buttons is found as its own node.
     */
    private fun MainActivity.nodes() = (listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .mapNotNull { root(it) }.flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(true) }
    private fun MainActivity.node(text: String): androidx.compose.ui.semantics.SemanticsNode {
        // The 50 ms idle lets pending recompositions and effects run first.
        looper.idleFor(Duration.ofMillis(50))
        val i = texts().lastIndexOf(text)
        // When the text is a chat message, the list scrolls to its last occurrence so the lazy
        // list composes it; otherwise it may not exist as a node.
        if (i >= 0) nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(i).also { looper.idle() }
        // Takes the first node whose text equals the string exactly; with none it throws, which
        // shows() turns into false.
        return nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    }
    private fun MainActivity.shows(text: String) = runCatching { node(text) }.isSuccess
    private fun MainActivity.click(text: String) = node(text).config[SemanticsActions.OnClick].action!!()
    /**
     * Each field is found by its label text, and the new value replaces the whole field.
     */
    private fun MainActivity.type(vararg fields: Pair<String, String>) =
        fields.forEach { (label, value) -> node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }

    /**
     * Registers one provider class under both the call-log and contacts authorities. It starts the
     * flow by calling handleAction with the intro text directly, then clicks the scan chip and
     * waits for at least seven messages.
     */
    private fun MainActivity.scan(vararg calls: Triple<String, Long, Int>, contacts: List<String> = emptyList()) {
        FakeProviders.calls = calls.toList()
        FakeProviders.contacts = contacts
        Robolectric.setupContentProvider(FakeProviders::class.java, AUTHORITY)
        Robolectric.setupContentProvider(FakeProviders::class.java, "com.android.contacts")
        // Calling handleAction directly starts the scan without the click test's check of the
        // browser intent.
        handleAction(INTRO, prefs)
        idleUntil { "Scan My Calls →" in texts() }
        click("Scan My Calls →")
        idleUntil { messages.size >= 7 }
    }

    /**
     * Four missed calls from one number, one per day going back three days, the pattern the
     * robocaller tests expect to be flagged.
     */
    private fun MainActivity.scanRobocaller() = System.currentTimeMillis().let { now ->
        scan(*Array(4) { Triple("+1 (555) 010-0199", now - it * DAY, Calls.MISSED_TYPE) })
    }

    /**
     * Waits until the "View Letter →" chip exists, after which currentLetter is set.
     */
    private fun MainActivity.letter() {
        scanRobocaller()
        click(LETTER_CHIP)
        idleUntil { "View Letter →" in texts() }
    }

    @Test
    fun firstStartAsksForPermissionsThenPostsTheIntro() = withApp(grant = false) {
        // All three permissions are requested together in this order, and no message is posted
        // until they are answered.
        val req = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(READ_CALL_LOG, READ_CONTACTS, POST_NOTIFICATIONS), req.requestedPermissions.toList())
        assertTrue(messages.isEmpty())
        @Suppress("DEPRECATION")
        onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // Declining every permission still posts the intro: two plain messages, then the intro
        // chip.
        idleUntil { messages.size == 3 }
        assertEquals(listOf(false, false, true), messages.map { it.isAction })
        assertEquals(INTRO, texts().last())
        assertTrue(prefs.permsShown)
    }

    @Test
    fun comingBackReplaysTheChatAndAResetClearsIt() {
        // A stray file in the datastore folder shows whether the first launch wipes that folder.
        val old = File(RuntimeEnvironment.getApplication().filesDir, "datastore/old").apply { parentFile!!.mkdirs(); writeText("x") }
        // Nothing listens on port 1, so the reply is an error text, but the user message and the
        // reply still bring the count from 3 to 5.
        withApp { sendUserMessage("hello", "Advocate", "http://localhost:1", ""); idleUntil { messages.size == 5 } }
        assertFalse(old.exists())   // the migration wipe, once
        withApp {
            assertEquals("hello", texts()[3])
            assertEquals(5, messages.size)
            runBlocking { settings.clearMessages() }
        }
        // With the history cleared, the next launch posts the three intro messages again.
        withApp { assertEquals(3, messages.size) }   // spear started, nothing saved: the intro again
        app.denyPermissions(READ_CALL_LOG, READ_CONTACTS, POST_NOTIFICATIONS)
        withApp(grant = false) {   // a reset asks for the permissions again; unanswered, the chat stays empty
            idleUntil { messages.size == 3 }
            // Clearing permsShown while permissions are denied sets off the reset: the activity
            // asks again and, with no answer, empties both the screen and the saved history.
            runBlocking { settings.setPermsShown(false) }
            idleUntil { messages.isEmpty() && runBlocking { settings.loadMessages() }.isEmpty() }
        }
    }

    @Test
    fun dncChipOpensTheRegistryAndOffersTheScan() = withApp {
        click(INTRO)
        // The intro chip must open a VIEW intent to the registry before the scan chip is offered.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://donotcall.gov", intent.dataString)
        idleUntil { texts().last() == "Scan My Calls →" }
    }

    @Test
    fun scanNamesTheRobocallerWithDamages() = withApp {
        val now = System.currentTimeMillis()
        // Only the number with four missed calls should count. The contact matches despite a
        // different format, the number the user dialed and the five-digit number are both
        // excluded, leaving one robocaller.
        scan(
            *Array(4) { Triple("+1 (555) 010-0199", now - it * DAY, Calls.MISSED_TYPE) },
            Triple("555-010-0111", now, Calls.INCOMING_TYPE),     // a contact
            Triple("+15550100122", now, Calls.INCOMING_TYPE),     // dialed by the user
            Triple("+15550100122", now - DAY, Calls.OUTGOING_TYPE),
            Triple("12345", now, Calls.INCOMING_TYPE),            // too short
            contacts = listOf("(555) 010-0111"),
        )
        // Index 6 is the seventh message, the findings text; index 7 is the letter chip for the
        // flagged number.
        val found = texts()[6]
        assertTrue(found, found.startsWith("I found 1 potential robocaller. The top one, +15550100199, has called you 4 times"))
        assertTrue(found.contains("$2,000 in potential damages") && found.contains("$6,000"))
        assertEquals(LETTER_CHIP, texts()[7])
        // The call-scan wedge arrives after the chip, so the test waits for it.
        idleUntil { messages.last().wedgeId == WedgeType.CALL_SCAN.name }
    }

    @Test
    fun emptyCallLogIsGoodNews() = withApp {
        scan()
        assertTrue(texts().last().startsWith("Good news"))
    }

    @Test
    fun letterHoldsTheNumberAndTheSavedProfile() = withApp {
        click("Profile")
        type("Advocate's name" to "Sam", "Your full name" to "Pat Doe", "Phone" to "555-0100", "Street" to "1 Elm St",
            "City" to "Springfield", "State" to "IL", "ZIP" to "62701")
        // Without the agreement checked, Save would keep only the full name and the letter's From
        // block would lack address and phone.
        click("I agree to the 50% recovery fee")
        click("Save")
        // The profile write is launched in the background, so the test waits for it before
        // generating the letter.
        idleUntil { prefs.agreedToFee }
        assertTrue(shows("Sam"))
        letter()
        val letter = currentLetter!!
        assertTrue(letter.contains("Registered Owner of Telephone Number +15550100199") && letter.contains("no fewer than 4"))
        // The From block puts the full name, the joined address line and the phone on separate
        // lines.
        assertTrue(letter.contains("From: Pat Doe\n      1 Elm St, Springfield, IL 62701\n      555-0100"))
        assertTrue(texts().any { it.contains("Advocate takes 50%") && it.contains("$3,000") })
        assertEquals(WedgeType.DEMAND_LETTER.name, messages.last { it.wedgeId != null }.wedgeId)
    }

    @Test
    fun freeTierFilesThreeLettersADayAndPremiumMore() = withApp {
        runBlocking {
            // Three filings stored under an earlier day's date must not count toward today's
            // limit.
            repeat(3) { settings.incrementDailyFiling("2000-01-01") }   // another day's count
            // Four attempts give three letters, then the limit message; the premium call after
            // that gives a fourth letter and leaves the stored count at 3.
            repeat(4) { handleActionLetter(prefs, "+15550100199") }
            assertEquals("You've used your 3 free filings for today. Upgrade to Premium for unlimited filings.", texts().last())
            markPremiumJoined()
            handleActionLetter(prefs, "+15550100199")
        }
        assertEquals(4, texts().count { it == "View Letter →" })
        assertEquals(3, prefs.dailyFilingCount)
    }

    @Test
    fun viewedLetterIsMailedThroughTheProxy() = withApp {
        val outbox = File(filesDir, "outbox")
        val server = Gateway.start(18789, outbox.toPath())
        try {
            // The profile is saved directly so the letter and the From address are filled in
            // without the dialog.
            runBlocking { saveUserProfile("Pat Doe", "555-0100", "1 Elm St", "Springfield", "IL", "62701", true, 1) }
            letter()
            click("View Letter →")
            click("Send by certified mail")
            idleUntil { !mailSending && mailResult != null }
            // Sending with the recipient fields still empty reaches the stub, which answers HTTP
            // 400 naming the missing to.name; the error body travels into mailResult.
            assertTrue(mailResult, mailResult!!.startsWith("Sending failed: HTTP 400") && mailResult!!.contains("missing to.name"))
            type("Recipient name" to "Robo Inc", "Street" to "9 Spam Rd", "City" to "Dallas", "State" to "TX", "ZIP" to "75001")
            click("Send by certified mail")
            idleUntil { mailResult!!.contains("Tracking") }
            assertTrue(shows(mailResult!!))
            // The tracking number names the PDF the stub wrote to the outbox; ISO-8859-1 maps each
            // byte to one character, so the raw PDF text can be searched.
            val pdf = File(outbox, mailResult!!.substringAfter("Tracking number: ") + ".pdf").readText(Charsets.ISO_8859_1)
            assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(To: Registered Owner of Telephone Number +15550100199)"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun chatRepliesThroughTheGatewayAndWarnsAtTheFifthExchange() = withApp {
        val server = Gateway.start(18789, File(filesDir, "outbox").toPath())
        try {
            click("Send")
            // A blank send adds nothing, so the count stays at the three intro messages.
            assertEquals(3, messages.size)   // blank: nothing sent
            type("Message" to "Can they call me at night?")
            click("Send")
            idleUntil { messages.size == 5 }
            assertEquals("You said \"Can they call me at night?\" (your message 1 of 1 in this chat).", texts().last())
            // Each send adds a user message and a reply, so after the first exchange's 5 messages
            // the waits are for 7, 9, 11 and 13; the fifth exchange is the last of these.
            repeat(4) { sendUserMessage("again", prefs.name, prefs.gatewayUrl, ""); idleUntil { messages.size >= 7 + 2 * it } }
            idleUntil { messages.last().wedgeId == WedgeType.USAGE_WARNING.name }
            // The echo reports the message's position, so this confirms the fifth exchange was
            // saved to the store.
            assertTrue(runBlocking { settings.loadMessages() }.any { it.text.startsWith("You said \"again\" (your message 5 of 9") })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun chatWithTheGatewayDownTellsSo() = withApp {
        // Port 1 refuses the connection; either of the activity's two failure replies is accepted,
        // since the error seen can vary.
        sendUserMessage("hi", prefs.name, "http://localhost:1", "")
        idleUntil { messages.size == 5 }
        assertTrue(texts().last() in listOf("I need internet to help with that — check your connection and try again.",
            "Something went wrong. Try again in a moment."))
    }

    @Test
    fun wedgeRules() {
        val now = System.currentTimeMillis()
        val t = WedgeType.CALL_SCAN
        // One wedge already shown this launch still allows another; two does not.
        assertTrue(shouldShowWedge(false, emptyMap(), 1, t))
        assertFalse(shouldShowWedge(true, emptyMap(), 0, t))
        assertFalse(shouldShowWedge(false, emptyMap(), 2, t))
        assertFalse(shouldShowWedge(false, mapOf(t.name to Long.MAX_VALUE), 0, t))
        assertTrue(shouldShowWedge(false, mapOf(WedgeType.USAGE_WARNING.name to Long.MAX_VALUE), 0, t))
        // A "remind me later" half a day ago still hides the type; one just over a day ago shows
        // it again.
        assertFalse(shouldShowWedge(false, mapOf(t.name to -(now - DAY / 2)), 0, t))
        assertTrue(shouldShowWedge(false, mapOf(t.name to -(now - DAY - 1000)), 0, t))
    }

    @Test
    fun wedgeButtonsHideTheType() = withApp {
        scanRobocaller()
        click("Remind me later")
        // "Remind me later" stores a negative dismissal first; "Maybe later" then overwrites it
        // with Long.MAX_VALUE.
        idleUntil { (prefs.wedgeDismissals[WedgeType.CALL_SCAN.name] ?: 0) < 0 }
        click("Maybe later")
        idleUntil { prefs.wedgeDismissals[WedgeType.CALL_SCAN.name] == Long.MAX_VALUE }
    }

    @Test
    fun premiumKeyIsCheckedAndNotNowHidesTheEntry() = withApp {
        click("Premium")
        // A key the activity rejects, so Activate must set the error and leave premiumJoined
        // false.
        type("Premium key" to "ADV-0000-0000-0000")
        click("Activate")
        assertEquals("That key isn't valid.", premiumKeyError)
        assertTrue(shows("That key isn't valid."))
        assertFalse(prefs.premiumJoined)
        click("Not now")
        idleUntil { prefs.premiumDismissedAt > 0 }
        // Once premiumDismissedAt is set, the top bar's Premium button no longer appears.
        assertFalse(shows("Premium"))
    }
}
