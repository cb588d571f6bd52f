// Stands in for the host framework's coroutine extension, which no registry serves.
package inswave.cyrivia.extension

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches [work] on this scope and hands any exception it throws, but a cancellation, to [catch]. */
fun CoroutineScope.launchSafety(work: suspend CoroutineScope.() -> Unit, catch: (Throwable) -> Unit): Job = launch {
    try {
        work()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        catch.invoke(e)
    }
}
