/*
 * An exception that carries an optional CallbackStatus, so a caller can always get a status model
 * and an error text, even when neither a status nor a message was given.
 */
package cyrivia.plugin.view

import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel
import java.io.PrintStream
import java.io.PrintWriter

class ViewPluginException(
    val callbackStatus: CallbackStatus? = null,
    message: String? = null
): Exception(message) {

    override fun initCause(cause: Throwable?): Throwable = super.initCause(cause)

    override fun printStackTrace(s: PrintStream?) {
        super.printStackTrace(s)
    }

    override fun printStackTrace(s: PrintWriter?) {
        super.printStackTrace(s)
    }

    override fun setStackTrace(stackTrace: Array<StackTraceElement>?) {
        super.setStackTrace(stackTrace)
    }

    override val cause: Throwable?
        get() = super.cause

    override val message: String?
        get() = super.message

    /**
     * With no callbackStatus, falls back to the status model of CallbackStatus.UNKNOWN.
     */
    fun getStatusModel(): CallbackStatusModel = callbackStatus?.statusModel ?: CallbackStatus.UNKNOWN.statusModel

    fun errorMessage(): String {
        // The explicit message wins over the status's errorMsg; if both are null, the result is an
        // empty string, never null.
        return message ?: callbackStatus?.errorMsg ?: ""
    }
}
