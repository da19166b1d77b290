/*
 * Each call queries ActivityManager again, so totalMemory and usedMemory may come from different
 * snapshots. Used memory is total minus available, so 4000 minus 1500 gives 2500.
 */
package util

import android.app.ActivityManager
import android.content.Context

/** The device's memory, in bytes. */
object MemoryInfo {
    private fun read(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)?.getMemoryInfo(info)
        return info
    }

    fun totalMemory(context: Context): Long = read(context).totalMem

    fun usedMemory(context: Context): Long = read(context).let { it.totalMem - it.availMem }
}
