/*
 * Reads the whole Preferences snapshot into one AppSettings on each emission of flow, and writes
 * each setting through a small suspend setter that runs a single store.edit transaction. Wedge
 * dismissals have no fixed keys: each WedgeType name gets its own long key behind a shared prefix,
 * and flow gathers these back into a map. The chat history is one string under MESSAGES, rewritten
 * whole on each save or append. Every SettingsManager built over the same file shares one cached
 * store, so writes made through one are seen by the others.
 */
package ai.openclaw.advocate.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings and the saved chat in one DataStore Preferences file, files/datastore/settings.preferences_pb
 * (the folder that MainActivity's migration wipes). Messages are kept as a JSON array.
 */
class SettingsManager(context: Context) {
    /**
     * storeFor hands back the cached store for this file, so a second manager on the same Context
     * reuses it.
     */
    private val store = storeFor(context.preferencesDataStoreFile("settings"))

    /**
     * A missing key falls back to the AppSettings default; only name and gatewayUrl read theirs
     * from DEFAULTS. Wedge entries are found by scanning every key for the prefix and stripping
     * it, so the key wedge_dismissal_CALL_SCAN becomes "CALL_SCAN". The cast to Long holds only
     * while setWedgeDismissal is the sole writer under that prefix.
     */
    val flow: Flow<AppSettings> = store.data.map { p ->
        AppSettings(
            permsShown = p[PERMS_SHOWN] ?: false,
            spearStep = p[SPEAR_STEP] ?: 0,
            exchangeCount = p[EXCHANGE_COUNT] ?: 0,
            premiumJoined = p[PREMIUM_JOINED] ?: false,
            premiumDismissedAt = p[PREMIUM_DISMISSED_AT] ?: 0,
            wedgeDismissals = p.asMap().entries.filter { it.key.name.startsWith(WEDGE) }
                .associate { it.key.name.removePrefix(WEDGE) to it.value as Long },
            dailyFilingDate = p[FILING_DATE] ?: "",
            dailyFilingCount = p[FILING_COUNT] ?: 0,
            name = p[NAME] ?: DEFAULTS.name,
            userFullName = p[USER_FULL_NAME] ?: "",
            userPhone = p[USER_PHONE] ?: "",
            userAddress = p[USER_ADDRESS] ?: "",
            agreedToFee = p[AGREED_TO_FEE] ?: false,
            agreementTs = p[AGREEMENT_TS] ?: 0,
            gatewayUrl = p[GATEWAY_URL] ?: DEFAULTS.gatewayUrl,
            gatewayToken = p[GATEWAY_TOKEN] ?: "",
        )
    }

    suspend fun setPermsShown(shown: Boolean = true) { store.edit { it[PERMS_SHOWN] = shown } }
    suspend fun setSpearStep(step: Int) { store.edit { it[SPEAR_STEP] = step } }
    /**
     * The read and the write happen inside one edit, so two increments at once can't lose a count;
     * a missing count starts from 0, so the first call stores 1.
     */
    suspend fun incrementExchangeCount() { store.edit { it[EXCHANGE_COUNT] = (it[EXCHANGE_COUNT] ?: 0) + 1 } }
    /**
     * The value keeps shouldShowWedge's encoding: Long.MAX_VALUE hides the type for good, and
     * minus the remind time hides it for a day.
     */
    suspend fun setWedgeDismissal(typeName: String, value: Long) { store.edit { it[longPreferencesKey(WEDGE + typeName)] = value } }
    suspend fun setPremiumDismissedAt(ts: Long) { store.edit { it[PREMIUM_DISMISSED_AT] = ts } }
    suspend fun setPremiumJoined() { store.edit { it[PREMIUM_JOINED] = true } }
    suspend fun setName(name: String) { store.edit { it[NAME] = name } }
    suspend fun setUserFullName(name: String) { store.edit { it[USER_FULL_NAME] = name } }

    /** Today's count + 1, or 1 when the stored count is from another day. */
    suspend fun incrementDailyFiling(today: String) {
        store.edit {
            it[FILING_COUNT] = if (it[FILING_DATE] == today) (it[FILING_COUNT] ?: 0) + 1 else 1
            it[FILING_DATE] = today
        }
    }

    suspend fun saveUserProfile(name: String, phone: String, street: String, city: String, state: String, zip: String,
                                agreedToFee: Boolean, agreementTs: Long) {
        store.edit {
            it[USER_FULL_NAME] = name
            it[USER_PHONE] = phone
            // The parts are joined into one line: "1 Elm St", "Springfield", "IL", "62701" become
            // "1 Elm St, Springfield, IL 62701". They are not kept separately, so they can't be
            // read back apart.
            it[USER_ADDRESS] = "$street, $city, $state $zip"
            it[AGREED_TO_FEE] = agreedToFee
            it[AGREEMENT_TS] = agreementTs
        }
    }

    suspend fun loadMessages(): List<StoredMsg> = parse(store.data.first()[MESSAGES])
    suspend fun saveMessages(msgs: List<StoredMsg>) { store.edit { it[MESSAGES] = toJson(msgs) } }
    /**
     * The history is parsed and rewritten inside the same edit, so concurrent appends don't
     * overwrite each other; each append costs the whole history.
     */
    suspend fun appendMessage(msg: StoredMsg) { store.edit { it[MESSAGES] = toJson(parse(it[MESSAGES]) + msg) } }
    /**
     * Removing the key, rather than storing an empty array, sends loadMessages through parse's
     * null branch.
     */
    suspend fun clearMessages() { store.edit { it.remove(MESSAGES) } }

    /**
     * JSONObject.put with a null value leaves no "wedgeId" entry, and parse reads that back as
     * null.
     */
    private fun toJson(msgs: List<StoredMsg>) = JSONArray(msgs.map {
        JSONObject().put("text", it.text).put("isUser", it.isUser).put("isAction", it.isAction)
            .put("ts", it.ts).put("wedgeId", it.wedgeId)
    }).toString()

    private fun parse(json: String?): List<StoredMsg> {
        val a = JSONArray(json ?: return emptyList())
        return (0 until a.length()).map { i ->
            with(a.getJSONObject(i)) {
                // A missing required field throws JSONException to the caller; an empty wedgeId
                // string also reads back as null.
                StoredMsg(getString("text"), getBoolean("isUser"), getBoolean("isAction"), getLong("ts"),
                    optString("wedgeId").ifEmpty { null })
            }
        }
    }

    companion object {
        private val DEFAULTS = AppSettings()
        private val PERMS_SHOWN = booleanPreferencesKey("perms_shown")
        private val SPEAR_STEP = intPreferencesKey("spear_step")
        private val EXCHANGE_COUNT = intPreferencesKey("exchange_count")
        private val PREMIUM_JOINED = booleanPreferencesKey("premium_joined")
        private val PREMIUM_DISMISSED_AT = longPreferencesKey("premium_dismissed_at")
        private const val WEDGE = "wedge_dismissal_"
        private val FILING_DATE = stringPreferencesKey("daily_filing_date")
        private val FILING_COUNT = intPreferencesKey("daily_filing_count")
        private val NAME = stringPreferencesKey("name")
        private val USER_FULL_NAME = stringPreferencesKey("user_full_name")
        private val USER_PHONE = stringPreferencesKey("user_phone")
        private val USER_ADDRESS = stringPreferencesKey("user_address")
        private val AGREED_TO_FEE = booleanPreferencesKey("agreed_to_fee")
        private val AGREEMENT_TS = longPreferencesKey("agreement_ts")
        private val GATEWAY_URL = stringPreferencesKey("gateway_url")
        private val GATEWAY_TOKEN = stringPreferencesKey("gateway_token")
        private val MESSAGES = stringPreferencesKey("messages")

        // DataStore allows one instance per file; the app (and Robolectric, which gives each test a new
        // data folder) may build several SettingsManagers over one file.
        private val stores = mutableMapOf<File, DataStore<Preferences>>()
        /**
         * Synchronized so two threads building managers at once can't create two stores for one
         * file; the map is keyed by File, which compares by path.
         */
        private fun storeFor(file: File) = synchronized(stores) {
            stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } }
        }
    }
}
