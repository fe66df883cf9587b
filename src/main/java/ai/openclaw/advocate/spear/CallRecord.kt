package ai.openclaw.advocate.spear

/**
 * One entry per cleaned number; count is its calls in the scan window.
 */
data class CallRecord(
    val number: String,
    val count: Int,
    val lastCallMs: Long,
    val classification: String  // "spam_pattern" or "unknown"
)
