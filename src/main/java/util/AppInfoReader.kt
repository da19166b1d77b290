/*
 * On Android P and later, longVersionCode is used; earlier versions widen the int versionCode. Any
 * failure, such as a package not found, yields null, and a null versionName becomes an empty
 * string.
 */
package util

import android.content.Context
import android.os.Build

/** Reads the host app's version from its package. */
object AppInfoReader {
    class AppInfo(val versionName: String, val versionCode: Long)

    fun read(context: Context): AppInfo? = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        AppInfo(info.versionName ?: "", code)
    } catch (_: Throwable) {
        null
    }
}
