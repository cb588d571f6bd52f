package cyrivia.plugin.view

import android.os.Looper.getMainLooper
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import cyrivia.plugin.view.example.ExampleActivity
import cyrivia.plugin.view.example.awaitResults
import inswave.cyrivia.view.core.CallbackContext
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
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val callback = CallbackContext()

    private fun run(action: String, args: String) {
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
    fun toastWithoutMessageIsAnInvalidParam() {
        run("toast", """{"time":1}""")
        assertNull(ShadowToast.getLatestToast())
        assertEquals(listOf("INVALID_PARAM: Invalid parameter."), callback.results)
    }

    @Test
    fun unknownActionIsNotDefined() {
        run("vibrate", "{}")
        assertEquals(listOf("NOT_DEFINED_ACTION: Request Action: vibrate"), callback.results)
    }

    /** The text and the requested duration of the Snackbar on screen, or null when none is. Material 1.2.1
     *  shows LENGTH_SHORT as long as LENGTH_LONG from API 29 on, so the duration is read from the bar itself. */
    private fun shownSnack(): Pair<CharSequence, Int>? {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val text = activity.findViewById<TextView>(R.id.snackbar_text) ?: return null
        val bar = getField<Any>(getField<Any>(text.parent.parent, "onAttachStateChangeListener"), "this$0")
        return text.text to getField(bar, "duration")
    }

    @Test
    fun snackBarShowsTheMessageLongOnlyForTimeOne() {
        run("snackBar", """{"message":"Saved","time":1}""")
        assertEquals("Saved" to Snackbar.LENGTH_LONG, shownSnack())
        run("snackBar", """{"message":"Later"}""")
        assertEquals("Later" to Snackbar.LENGTH_SHORT, shownSnack())
        assertEquals(listOf("success", "success"), callback.results)
    }

    @Test
    fun snackBarActionRunsItsScriptInTheWebView() {
        run("snackBar", """{"message":"Deleted","action":{"buttonText":"Undo","onClickEvent":"undo()"}}""")
        assertEquals("Deleted" to Snackbar.LENGTH_INDEFINITE, shownSnack())
        val button = activity.findViewById<TextView>(R.id.snackbar_action)
        assertEquals("Undo", button.text)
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
}
