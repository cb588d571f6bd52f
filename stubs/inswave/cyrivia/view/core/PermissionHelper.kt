// Stands in for the host framework's PermissionHelper, which no registry serves: it checks and asks
// for permissions on the plug-in's activity.
package inswave.cyrivia.view.core

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import inswave.cyrivia.base.plugin.CyriViaPlugin

object PermissionHelper {
    fun hasPermission(plugin: CyriViaPlugin, permission: String): Boolean =
        ContextCompat.checkSelfPermission(plugin.pluginActivity, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(plugin: CyriViaPlugin, requestCode: Int, permissions: Array<String>) =
        ActivityCompat.requestPermissions(plugin.pluginActivity, permissions, requestCode)
}
