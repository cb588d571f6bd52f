/*
 * Drives ViewPlugin through ExampleActivity under Robolectric and checks what each execute call
 * shows and records. Each test calls execute with an action and JSON arguments, then idles the
 * main looper through awaitResults until the CallbackContext holds the expected number of results,
 * because the plug-in's work comes back to the main thread later. The screen is read back from
 * Robolectric shadows: the latest Toast, the Snackbar views found by id, the notification manager
 * and the WebView's last script. Permission prompts are answered with answerPermissionRequest.
 */
package cyrivia.plugin.view

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper.getMainLooper
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import cyrivia.plugin.view.example.ExampleActivity
import cyrivia.plugin.view.example.answerPermissionRequest
import cyrivia.plugin.view.example.awaitResults
import inswave.cyrivia.view.core.CallbackContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity, plug-in and
     * CallbackContext.
     */
    private val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    private val activity = controller.get()
    private val callback = CallbackContext()
    private val manager = activity.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    @After
    fun destroy() {
        // Destroying the activity calls the plug-in's onDestroy, which cancels its scope so no
        // work runs on into the next test.
        controller.destroy()
    }

    private fun run(action: String, args: String) {
        // Waits for this call's own result: with two results already recorded, it waits until
        // there are three.
        val count = callback.results.size + 1
        activity.plugin.execute(action, args, callback)
        awaitResults(callback, count)
    }

    @Test
    fun toastShowsTheMessageForTheGivenTime() {
        run("toast", """{"message":"Hello","time":1}""")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals(listOf("success"), callback.results)
    }

    @Test
    fun toastWithoutMessageIsAnInvalidParamForThatCallAlone() {
        val later = CallbackContext()
        // Both calls are made before any waiting, so a bad call fails alone: the second still
        // shows the only Toast and succeeds.
        activity.plugin.execute("toast", """{"time":1}""", callback)
        activity.plugin.execute("toast", """{"message":"Hi"}""", later)
        awaitResults(callback)
        awaitResults(later)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(listOf("INVALID_PARAM: Invalid parameter."), callback.results)
        assertEquals(listOf("success"), later.results)
    }

    @Test
    fun unknownActionIsNotDefined() {
        run("vibrate", "{}")
        assertEquals(listOf("NOT_DEFINED_ACTION: Request Action: vibrate"), callback.results)
    }

    /** The text and the requested duration of the Snackbar on screen, or null when none is. Material 1.2.1
     *  shows LENGTH_SHORT as long as LENGTH_LONG from API 29 on, so the duration is read from the bar itself. */
    private fun shownSnack(): Pair<CharSequence, Int>? {
        // One second of looper time lets the Snackbar get attached to the activity's views before
        // they are searched.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val text = activity.findViewById<TextView>(R.id.snackbar_text) ?: return null
        // The text view's grandparent is the bar's view, whose attach-state listener leads back to
        // the Snackbar through its outer-instance field; the duration is then read by reflection,
        // so this depends on Material's private field names.
        val bar = getField<Any>(getField<Any>(text.parent.parent, "onAttachStateChangeListener"), "this$0")
        return text.text to getField(bar, "duration")
    }

    @Test
    fun snackBarShowsTheMessageLongOnlyForTimeOne() {
        run("snackBar", """{"message":"Saved","time":1}""")
        assertEquals("Saved" to Snackbar.LENGTH_LONG, shownSnack())
        // Without a time the bar falls back to short.
        run("snackBar", """{"message":"Later"}""")
        assertEquals("Later" to Snackbar.LENGTH_SHORT, shownSnack())
        assertEquals(listOf("success", "success"), callback.results)
    }

    @Test
    fun snackBarActionRunsItsScriptInTheWebView() {
        run("snackBar", """{"message":"Deleted","action":{"buttonText":"Undo","onClickEvent":"undo()"}}""")
        // A bar with an action stays up until it is dismissed.
        assertEquals("Deleted" to Snackbar.LENGTH_INDEFINITE, shownSnack())
        val button = activity.findViewById<TextView>(R.id.snackbar_action)
        assertEquals("Undo", button.text)
        // performClick is true only when a click listener is set, that is, when the plug-in wired
        // the button.
        assertTrue(button.performClick())
        assertEquals("undo()", shadowOf(activity.plugin.webView).lastEvaluatedJavascript)
        assertEquals(listOf("success"), callback.results)
    }

    @Test
    fun snackBarWithoutMessageIsAnInvalidParam() {
        run("snackBar", """{"time":1}""")
        assertNull(shownSnack())
        assertEquals(listOf("INVALID_PARAM: Invalid parameter."), callback.results)
    }

    /** Taps the posted notification and gives the script that the WebView ran then, or "none". */
    private fun tapNotification(): String {
        // Seeds the WebView with a known script, so a tap that runs nothing leaves "none" as the
        // last one.
        activity.plugin.webView.evaluateJavascript("none", null)
        notifications.getNotification(0).contentIntent.send()
        shadowOf(getMainLooper()).idle()
        return shadowOf(activity.plugin.webView).lastEvaluatedJavascript
    }

    @Test
    fun notificationAsksForThePermissionThenPostsWhenAllowed() {
        run("notification", """{"title":"Build","message":"Done","icon":"data:image/png;base64,$PNG","action":"openBuild()"}""")
        // The first result is the refusal given while the permission is asked for; the answer
        // later brings the second.
        assertEquals(listOf("NO_PERMISSION: No permission."), callback.results)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val toast = CallbackContext()
        // A call made while the request is pending still runs and succeeds on its own callback,
        // which is checked at the end.
        activity.plugin.execute("toast", """{"message":"Allow?"}""", toast)
        awaitResults(toast)
        activity.answerPermissionRequest(allow = true)
        awaitResults(callback, 2)
        assertEquals("success", callback.results[1])
        val posted = notifications.getNotification(0)
        assertEquals("channel_matrix_plugin", posted.channelId)
        assertEquals("CyriVia", manager.getNotificationChannel("channel_matrix_plugin").name)
        assertEquals("Build", posted.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Done", posted.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.logo, posted.smallIcon.resId)
        // The large icon is decoded from the base64 data in the icon argument, here a 1x1 image.
        assertEquals(1, posted.getLargeIcon().loadDrawable(activity).intrinsicWidth)
        assertEquals("openBuild()", tapNotification())
        assertEquals(listOf("success"), toast.results)
    }

    @Test
    fun notificationIsRefusedWhenDeniedOrSwitchedOff() {
        run("notification", """{"title":"Build"}""")
        activity.answerPermissionRequest(allow = false)
        // No wait is needed here: the denial's result is recorded within answerPermissionRequest
        // itself.
        assertEquals(listOf("NO_PERMISSION: No permission.", "NO_PERMISSION: No permission."), callback.results)
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        // With the permission granted but the app's notifications switched off, the plug-in
        // refuses with its own message and posts nothing.
        notifications.setNotificationsEnabled(false)
        run("notification", """{"title":"Build"}""")
        assertEquals("NO_PERMISSION: Please turn on the notification settings of the app.", callback.results[2])
        assertEquals(0, notifications.size())
    }

    @Test
    fun tappingANotificationRunsOnlyItsOwnScriptWhileThePluginLives() {
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        run("notification", """{"title":"Build","action":"openBuild()"}""")
        run("notification", """{"title":"Log","action":"openLog()"}""")
        // The second notification replaces the first under id 0, so the tap runs only its script.
        assertEquals("openLog()", tapNotification())
        run("notification", """{"title":"Quiet"}""")
        // A notification without an action runs nothing when tapped, not even the earlier
        // openLog().
        assertEquals("none", tapNotification())
        run("notification", """{"title":"Build","action":"openBuild()"}""")
        activity.plugin.onDestroy()
        assertEquals("none", tapNotification())
    }

    @Test
    fun notificationWithAnIconThatIsNoImageHasNoLargeIcon() {
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        run("notification", """{"title":"Build","icon":"data:image/png;base64,bm90IGFuIGltYWdl"}""")
        // An icon whose data is not an image still succeeds; the notification just has no large
        // icon.
        assertEquals(listOf("success"), callback.results)
        assertNull(notifications.getNotification(0).getLargeIcon())
    }

    private companion object {
        /** A 1x1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mN4amkKAANaAVQMvEmDAAAAAElFTkSuQmCC"
    }
}
