package ai.openclaw.advocate

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper.getMainLooper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: `mvn test -Dtest=Launch` runs MainActivity in Robolectric with the call-log and
 * contacts permissions granted (the notification one is declined), idles it and prints each chat message.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
        Robolectric.buildActivity(MainActivity::class.java).use { controller ->
            val activity = controller.setup().get()
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(activity).lastRequestedPermission?.let { req ->
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            repeat(200) { if (activity.messages.isEmpty()) { Thread.sleep(10); shadowOf(getMainLooper()).idle() } }
            activity.messages.forEach { println(it.text) }
        }
        shadowOf(getMainLooper()).idle()
    }
}
