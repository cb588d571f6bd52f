/*
 * Handles broadcasts and, only for the notification action, passes the script extra to
 * ViewPlugin.evaluateScript; every other action is logged and ignored.
 */
package cyrivia.plugin.view.inswave.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import inswave.cyrivia.utils.WLog
import cyrivia.plugin.view.ViewPlugin

class ViewPluginReceiver :BroadcastReceiver() {

    companion object {
        private val TAG = ViewPluginReceiver::class.java.simpleName

        const val ACTION_NOTIFICATION = "cyrivia.plugin.action.notification"
        const val KEY_SCRIPT = "script"
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        WLog.d(TAG, "action = ${intent?.action}")
        when (intent?.action)  {
            ACTION_NOTIFICATION -> {
                // A missing extra becomes an empty string, so the emptiness check below skips
                // evaluation.
                val script = intent.getStringExtra(KEY_SCRIPT) ?: ""
                WLog.d(TAG, "Script = $script")
                if (script.isNotEmpty()) {
                    try {
                        // An Exception thrown during evaluation is logged here and not thrown out
                        // of onReceive.
                        ViewPlugin.evaluateScript(script)
                    } catch (e : Exception) { WLog.e(TAG, e.message ?: e.toString()) }
                }
            }
        }
    }
}
