// The host's part of the example: an activity whose content is a WebView with a ViewPlugin attached,
// handing on permission answers and onDestroy.
package cyrivia.plugin.view.example

import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.webkit.WebView
import cyrivia.plugin.view.ViewPlugin
import inswave.cyrivia.view.core.CallbackContext
import org.robolectric.Shadows.shadowOf

class ExampleActivity : Activity() {
    val plugin = ViewPlugin()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and before any view exists, so the MaterialComponents theme is
        // in force when the plug-in inflates Material views such as the Snackbar.
        setTheme(cyrivia.plugin.view.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Both lateinit fields must be set here, before the first execute call; reading either one
        // earlier throws UninitializedPropertyAccessException.
        plugin.pluginActivity = this
        plugin.webView = WebView(this)
        setContentView(plugin.webView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Pairs each permission with whether it was granted, e.g. [POST_NOTIFICATIONS] with
        // [PERMISSION_GRANTED] gives {POST_NOTIFICATIONS=true}; a permission listed twice keeps
        // its last answer.
        plugin.onRequestPermissionResult(
            requestCode, permissions.indices.associate { permissions[it] to (grantResults[it] == PERMISSION_GRANTED) }.toMutableMap()
        )
    }

    override fun onDestroy() {
        // Called before super.onDestroy, so the plug-in's scope is cancelled while the activity
        // still exists.
        plugin.onDestroy()
        super.onDestroy()
    }
}

/** Answers the last permission request as a user would: nobody answers the dialog under Robolectric. */
fun ExampleActivity.answerPermissionRequest(allow: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    if (allow) shadowOf(application).grantPermissions(*request.requestedPermissions)
    val grantResults = IntArray(request.requestedPermissions.size) { if (allow) PERMISSION_GRANTED else PERMISSION_DENIED }
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults)
}

/** Idles the main looper until [callback] holds [count] results: the plug-in's work hops to Dispatchers.IO and back. */
fun awaitResults(callback: CallbackContext, count: Int = 1) {
    // The wait is capped at ten seconds of wall time; on timeout it returns without failing, and
    // the caller's own checks report it.
    val deadline = System.currentTimeMillis() + 10_000
    while (callback.results.size < count && System.currentTimeMillis() < deadline) shadowOf(getMainLooper()).idle()
    shadowOf(getMainLooper()).idle()
}
