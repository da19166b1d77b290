package app.scope

import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object ScopeFactory {
    // Rejects a null tag or message, naming it, then returns a new IO scope.
    @JvmStatic
    fun createIoScope(
        tag: String?,
        tagName: String?,
        message: String?,
        messageName: String?
    ): CoroutineScope {
        Intrinsics.checkNotNullParameter(tag, tagName)
        // Both checks run before the scope is built, so a null argument throws and no scope is
        // created.
        Intrinsics.checkNotNullParameter(message, messageName)
        // Each call returns a new scope with no parent Job; nothing here keeps or cancels it.
        return CoroutineScope(Dispatchers.IO)
    }
}
