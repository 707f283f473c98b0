package coroutines

import kotlinx.coroutines.CoroutineScope

object Runner {
    /** Runs [block], blocking the calling thread until it ends. */
    fun runBlocking(block: suspend CoroutineScope.() -> Unit) = kotlinx.coroutines.runBlocking(block = block)
}
