/*
 * Checks a free-tier daily filing quota, then builds a cease-and-desist letter for one phone
 * number and posts chat messages about it. The call count comes from SpearEngine's call scan, and
 * the letter goes into the activity's current-letter fields. It then sets the spear step to 4 and
 * adds assistant, action and wedge messages before persisting them. A user over quota gets only a
 * persisted refusal message and no letter.
 */
package ai.openclaw.advocate

import ai.openclaw.advocate.data.AppSettings
import ai.openclaw.advocate.spear.SpearEngine
import ai.openclaw.advocate.spear.WedgeType

suspend fun MainActivity.handleActionLetter(prefs: AppSettings, number: String) {
    // Freemium gate: free tier capped at 3 filings/day
    if (!prefs.premiumJoined) {
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        // A stored date other than today counts as 0, so yesterday's 3 filings do not block today.
        val todayCount = if (prefs.dailyFilingDate == today) prefs.dailyFilingCount else 0
        if (todayCount >= 3) {
            addAssistantMsg("You've used your 3 free filings for today. Upgrade to Premium for unlimited filings.")
            persistMessages()
            return
        }
        // The filing is counted before the letter is built, so it is spent even if a later step
        // fails.
        settings.incrementDailyFiling(today)
    }
    val calls = SpearEngine.scanCalls(this)
    val targetCall = calls.firstOrNull { it.number == number }
    // Falls back to 3 when the number is not among the scanned calls.
    val callCount = targetCall?.count ?: 3
    currentLetterNumber = number
    currentLetterCallCount = callCount
    currentLetter = SpearEngine.generateLetter(number, callCount, prefs.userFullName, prefs.userAddress, prefs.userPhone)
    settings.setSpearStep(4)
    // For example, 4 calls give 3000, which the US grouping format shows as 3,000.
    val recovery = callCount * 750
    addAssistantMsg("Your cease & desist letter is ready. Review it carefully, then send via certified mail.\n\nRevenue split: when you recover damages, Advocate takes 50% and you keep 50%. This first case could be worth $${"%,d".format(java.util.Locale.US, recovery)} to you.\n\nAfter you send it, any further calls become willful violations at \$1,500 each.")
    addActionMsg("View Letter →")
    checkAndAddWedge(WedgeType.DEMAND_LETTER, "Your letter is ready. Premium sends it certified mail and files FTC/FCC complaints automatically.\n🔓 One tap instead of printing, mailing, and tracking.")
    persistMessages()
}
