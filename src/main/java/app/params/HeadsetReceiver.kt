/*
 * Writes headset_plugged into ParameterStorage.params while holding its lock. The value is "1"
 * when the state extra is 1 and "0" otherwise, including when the extra is absent.
 */
package app.params

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Records whether a headset is plugged in.
 */
class HeadsetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        synchronized(ParameterStorage) {
            ParameterStorage.params["headset_plugged"] = if (intent.getIntExtra("state", 0) == 1) "1" else "0"
        }
    }
}
