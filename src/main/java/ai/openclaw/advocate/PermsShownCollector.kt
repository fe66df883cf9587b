package ai.openclaw.advocate

import ai.openclaw.advocate.data.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class PermsShownCollector(
    private val activity: MainActivity
) : FlowCollector<AppSettings> {
    private var prevPermsShown: Boolean? = null

    override suspend fun emit(prefs: AppSettings) {
        // Clears only when the flag goes from true to false. The first emission, with prevPermsShown null,
        // never clears.
        if (prevPermsShown == true && !prefs.permsShown) {
            // Perms-shown flag was reset — also clear chat messages
            activity.messages.clear()
            activity.settings.clearMessages()
        }
        prevPermsShown = prefs.permsShown
    }
}
