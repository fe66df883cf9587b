package ai.openclaw.advocate.spear

/** The premium prompts ("wedges") shown in the chat. */
enum class WedgeType { CALL_SCAN, DEMAND_LETTER, USAGE_WARNING }

private const val DAY_MS = 24L * 60 * 60 * 1000

/**
 * Never for premium users and at most two a launch. A dismissal of Long.MAX_VALUE ("Maybe later") hides
 * the type for good; a negative one (minus the time of "Remind me later") hides it for a day.
 */
fun shouldShowWedge(premiumJoined: Boolean, dismissals: Map<String, Long>, sessionWedgeCount: Int, type: WedgeType): Boolean {
    if (premiumJoined || sessionWedgeCount >= 2) return false
    val dismissal = dismissals[type.name] ?: return true
    if (dismissal == Long.MAX_VALUE) return false
    return dismissal >= 0 || System.currentTimeMillis() + dismissal >= DAY_MS
}
