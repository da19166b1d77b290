/*
 * Stores each new-window message on the orchestrator. It returns true only when a message exists,
 * which tells the WebView that a window will be supplied through that message. The companion reads
 * the data partition's available and total bytes through StatFs.
 */
package orchestrator

import android.os.Environment
import android.os.Message
import android.os.StatFs
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Chrome client of the orchestrator web view. The page opens its content in a new window; the
 * window's message is kept for the dialog or the survey wall to hand its web view through.
 */
internal class OrcaWebChromeClient(
    private val orchestrator: Orchestrator
) : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // This overwrites any earlier pending message, so only the latest window request is kept.
        orchestrator.pendingMessage = resultMsg
        return resultMsg != null
    }

    companion object {
        fun freeDiskStorage(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

        fun totalDiskCapacity(): Long = StatFs(Environment.getDataDirectory().path).totalBytes
    }
}
