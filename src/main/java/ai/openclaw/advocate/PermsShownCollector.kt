package ai.openclaw.advocate

import kotlin.jvm.internal.Ref

class PermsShownCollector(
    private val prevPermsShown: Ref.ObjectRef<Boolean?>,
    private val activity: MainActivity
) : kotlinx.coroutines.flow.FlowCollector<ai.openclaw.advocate.data.AppSettings> {
    override suspend fun emit(prefs: ai.openclaw.advocate.data.AppSettings) {
        val prev = prevPermsShown.element
        // Clears only when the flag goes from true to false. The first emission, with prev null,
        // never clears.
        if (prev == true && !prefs.permsShown) {
            // Perms-shown flag was reset — also clear chat messages
            activity.messages.clear()
            activity.settings.clearMessages()
        }
        prevPermsShown.element = prefs.permsShown
    }
}
