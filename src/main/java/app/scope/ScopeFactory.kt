package app.scope

import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object ScopeFactory {
    // Rejects a null value under the name given after it, for both pairs, then returns a new IO scope.
    @JvmStatic
    fun createIoScope(
        callingActivity: String?,
        callingMethod: String?,
        callingFileName: String?,
        callingClassName: String?
    ): CoroutineScope {
        Intrinsics.checkNotNullParameter(callingActivity, callingMethod)
        // Both checks run before the scope is built, so a null argument throws and no scope is
        // created.
        Intrinsics.checkNotNullParameter(callingFileName, callingClassName)
        // Each call returns a new scope with no parent Job; nothing here keeps or cancels it.
        return CoroutineScope(Dispatchers.IO)
    }
}
