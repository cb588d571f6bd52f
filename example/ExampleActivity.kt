// The host's part of the example: an activity whose content is a WebView with a ViewPlugin attached.
package cyrivia.plugin.view.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.webkit.WebView
import cyrivia.plugin.view.ViewPlugin
import inswave.cyrivia.view.core.CallbackContext
import org.robolectric.Shadows.shadowOf

class ExampleActivity : Activity() {
    val plugin = ViewPlugin()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        plugin.pluginActivity = this
        plugin.webView = WebView(this)
        setContentView(plugin.webView)
    }
}

/** Idles the main looper until [callback] holds [count] results: the plug-in's work hops to Dispatchers.IO and back. */
fun awaitResults(callback: CallbackContext, count: Int = 1) {
    val deadline = System.currentTimeMillis() + 10_000
    while (callback.results.size < count && System.currentTimeMillis() < deadline) shadowOf(getMainLooper()).idle()
    shadowOf(getMainLooper()).idle()
}
