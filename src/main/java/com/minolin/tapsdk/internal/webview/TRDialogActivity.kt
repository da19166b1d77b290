/*
 * Builds a TRDialogNonActivity from the intent's two configuration extras, registers it in
 * MinoLinSdk, then hands it this activity and the saved state.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import minolin.bridge.DialogCallback
import minolin.bridge.MinoLinSdk
import orchestrator.TRDialogNonActivity

/**
 * Hosts the interstitial dialog when no live activity was given. The configurations come as JSON
 * extras; DialogCallback finishes this activity when the dialog ends.
 */
class TRDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a dialog kept for a restore has already taken this activity over
        if (MinoLinSdk.webViewDialog?.activity == this) return
        val dialog = TRDialogNonActivity(DialogCallback)
        dialog.portraitConfiguration = configuration("portraitConfiguration")
        dialog.landscapeConfiguration = configuration("landscapeConfiguration")
        // frameScale falls back to 0 when the portrait configuration, its web view or its frame is
        // missing.
        dialog.frameScale = dialog.portraitConfiguration?.webview?.frame?.y ?: 0.0f
        // DialogCallback finds this activity through webViewDialog, so the dialog must be
        // registered here for its end to finish the activity.
        MinoLinSdk.webViewDialog = dialog
        dialog.onCreate(this, savedInstanceState)
    }

    /**
     * A missing extra gives null, while malformed JSON throws from decodeFromString and fails
     * onCreate.
     */
    private fun configuration(name: String): TRConfiguration? =
        intent.getStringExtra(name)?.let { MinoLinSdk.json.decodeFromString(TRConfiguration.serializer(), it) }
}
