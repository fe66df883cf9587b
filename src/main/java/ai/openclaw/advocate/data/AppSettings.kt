package ai.openclaw.advocate.data

/** Every saved setting, as read from DataStore by [SettingsManager.flow]. */
data class AppSettings(
    val permsShown: Boolean = false,
    val spearStep: Int = 0,
    val exchangeCount: Int = 0,
    val premiumJoined: Boolean = false,
    val premiumDismissedAt: Long = 0,
    val wedgeDismissals: Map<String, Long> = emptyMap(),   // WedgeType name → Long.MAX_VALUE or -(remind time)
    val dailyFilingDate: String = "",
    val dailyFilingCount: Int = 0,
    val name: String = "Advocate",
    val userFullName: String = "",
    val userPhone: String = "",
    val userAddress: String = "",                          // street, city, state ZIP on one line
    val agreedToFee: Boolean = false,
    val agreementTs: Long = 0,
    val gatewayUrl: String = "http://localhost:18789",
    val gatewayToken: String = "",
)

/** A chat message as saved in DataStore. */
data class StoredMsg(
    val text: String,
    val isUser: Boolean,
    val isAction: Boolean,
    val ts: Long,
    val wedgeId: String? = null,
)
