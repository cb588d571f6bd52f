// The start: runs one execute call from the command line under Robolectric, which stands in for the device,
//   mvn -q test -Dtest=ViewPluginExample -Daction=toast -Dargs='{"message":"Hello","time":1}'
// and prints the callback's result and what the call put on screen.
package cyrivia.plugin.view.example

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import cyrivia.plugin.view.R
import inswave.cyrivia.view.core.CallbackContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewPluginExample {
    @Test
    fun run() {
        // setup() takes the activity through onCreate, so the plug-in already has its activity and
        // WebView when execute runs.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val callback = CallbackContext()
        // Without -Dargs the toast gets no message, which the plug-in answers with INVALID_PARAM,
        // as the tests show.
        activity.plugin.execute(System.getProperty("action", "toast"), System.getProperty("args", "{}"), callback)
        awaitResults(callback)
        // An action that needed a permission has first given its refusal; answering Allow makes
        // the plug-in give a second result, so that one is awaited.
        if (shadowOf(activity).lastRequestedPermission != null) {
            println("Permission requested: ${callback.results.joinToString()}; answering Allow")
            activity.answerPermissionRequest(allow = true)
            awaitResults(callback, 2)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        activity.findViewById<TextView>(R.id.snackbar_text)?.let { println("Snackbar: ${it.text}") }
        // The action button is part of every Snackbar layout but is visible only when the call
        // gave an action.
        activity.findViewById<TextView>(R.id.snackbar_action)?.takeIf { it.visibility == View.VISIBLE }
            ?.let { println("Snackbar button: ${it.text}") }
        println("Result: ${callback.results.last()}")
        // The plug-in posts under id 0, so this is the latest notification, or null when nothing
        // was posted.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(0)?.let {
            println("Notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            it.contentIntent.send()
            // Idling delivers what the tapped PendingIntent sends, after which the WebView has run
            // the notification's action script.
            shadowOf(getMainLooper()).idle()
            println("Tapped; the WebView ran: ${shadowOf(activity.plugin.webView).lastEvaluatedJavascript}")
        }
    }
}
