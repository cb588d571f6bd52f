// Stands in for the host framework's CallbackContext, which no registry serves: it records and logs
// each result that a plug-in gives, where the host would hand it to JavaScript.
package inswave.cyrivia.view.core

import inswave.cyrivia.utils.WLog

class CallbackContext {
    /** Every result given, in order: "success", or "<status>: <message>". */
    val results = mutableListOf<String>()

    fun success() = record("success")

    fun error(status: CallbackStatusModel, message: String) = record("${status.status}: $message")

    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)

    private fun record(result: String) {
        results += result
        WLog.d("CallbackContext", result)
    }
}
