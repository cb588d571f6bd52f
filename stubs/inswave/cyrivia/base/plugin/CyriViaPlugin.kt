// Stands in for the host framework's plug-in base class, which no registry serves. The host sets
// pluginActivity and webView when it attaches a plug-in, and hands on permission answers and onDestroy.
package inswave.cyrivia.base.plugin

import android.app.Activity
import android.webkit.WebView
import inswave.cyrivia.view.core.CallbackContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class CyriViaPlugin {
    lateinit var pluginActivity: Activity
    lateinit var webView: WebView

    /** Runs the plug-in's work on the main thread until onDestroy. */
    val cyriViaScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onRequestPermissionResult(requestCode: Int, permissions: MutableMap<String, Boolean>) {}

    fun getResourceID(name: String, type: String): Int =
        pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)

    open fun onDestroy() {
        cyriViaScope.cancel()
    }
}
