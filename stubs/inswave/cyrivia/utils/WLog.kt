// Stands in for the host framework's logger, which no registry serves: it writes to android.util.Log.
package inswave.cyrivia.utils

import android.util.Log

object WLog {
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun e(tag: String, message: String) = Log.e(tag, message)

    fun e(e: Throwable) = Log.e("WLog", e.toString(), e)
}
