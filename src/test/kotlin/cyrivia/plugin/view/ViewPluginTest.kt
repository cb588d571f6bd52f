package cyrivia.plugin.view

import android.widget.Toast
import cyrivia.plugin.view.example.ExampleActivity
import cyrivia.plugin.view.example.awaitResults
import inswave.cyrivia.view.core.CallbackContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewPluginTest {
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val callback = CallbackContext()

    private fun run(action: String, args: String) {
        activity.plugin.execute(action, args, callback)
        awaitResults(callback)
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
}
