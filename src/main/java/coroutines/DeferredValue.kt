package coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * A value that one thread completes and a coroutine awaits. The first completion counts.
 * [childOfParent] makes the value a child of the job that [attach] names, so that cancelling the
 * job cancels the wait.
 */
class DeferredValue(private val childOfParent: Boolean) {
    @Volatile private var deferred = CompletableDeferred<Any?>()

    fun attach(parent: Job?) {
        deferred = CompletableDeferred(if (childOfParent) parent else null)
    }

    fun complete(value: Any?) = deferred.complete(value)

    suspend fun await() = deferred.await()
}
