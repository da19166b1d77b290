/*
 * Routes owner lifecycle, per-activity, memory and configuration callbacks into the MinoLinSdk
 * singleton. Owner resume and pause become JS calls on the controller and set the contentShowing
 * flag. Per-activity events go to the web view dialog, and resume and save only act when the
 * activity is the dialog's own. The state it reads and writes sits on MinoLinSdk, so each handler
 * reads it again and skips work when what it needs is null. Saving the dialog's activity sets
 * restoreState, a later resume of that activity clears it, and a resume without a tertiary web
 * view dismisses the dialog on the main thread.
 */
package minolin.bridge

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.LogConfig
import logging.LogLevel
import orchestrator.DismissCoroutine

/**
 * Serves process lifecycle, per-activity, memory and configuration callbacks in one object; each
 * handler reads MinoLinSdk state and does nothing when the controller or dialog is null.
 */
class ActivityLifecycleObserver : ComponentCallbacks, ComponentCallbacks2, DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {


    override fun onCreate(owner: LifecycleOwner) {}
    override fun onStart(owner: LifecycleOwner) {}

    /**
     * Owner-level resume, separate from the per-activity callbacks below; the JS call needs a
     * controller, but contentShowing is set to true either way.
     */
    override fun onResume(owner: LifecycleOwner) {
        val controller = MinoLinSdk.controller
        if (controller != null) {
            controller.evaluateJavascript("appDidBecomeActive()")
        }

        MinoLinSdk.contentShowing = true
    }

    /**
     * Mirrors onResume: contentShowing is cleared even when no controller exists, so the flag does
     * not depend on the JS side being up.
     */
    override fun onPause(owner: LifecycleOwner) {
        val controller = MinoLinSdk.controller
        if (controller != null) {
            controller.evaluateJavascript("appDidEnterBackground()")
        }

        MinoLinSdk.contentShowing = false
    }

    override fun onStop(owner: LifecycleOwner) {}

    override fun onDestroy(owner: LifecycleOwner) {}


    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /**
     * Runs for every created activity, not only the dialog's; the dialog gets savedInstanceState,
     * which may carry the "restore" key written in onActivitySaveInstanceState.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val controller = MinoLinSdk.controller
        if (controller != null) {
            controller.evaluateJavascript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
        }

        val dialog = MinoLinSdk.webViewDialog
        if (dialog != null) {
            dialog.onCreate(activity, savedInstanceState)
        }
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPreStarted(activity: Activity) {}
    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPostStarted(activity: Activity) {}
    override fun onActivityPreResumed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        val dialog = MinoLinSdk.webViewDialog
        if (dialog != null) {
            val dialogActivity = dialog.activity
            // Compared by equality with the dialog's stored activity; resumes of any other
            // activity are ignored.
            if (dialogActivity != null && dialogActivity == activity) {
                // a save that no recreation followed leaves no restore behind
                dialog.restoreState = false

                val controller = MinoLinSdk.controller
                val webView = controller?.tertiaryWebView

                // the dialog's activity came back without an orchestrator, so the dialog is left
                if (controller == null || webView == null) {

                    val message = "onResume() orchestrator null.  exit interstitial dialog."

                    // Logged only at DEBUG level; === compares the LogLevel by reference.
                    if (LogConfig.level === LogLevel.DEBUG) {
                        Log.e("[TR] TRLog_NDA", message, null)
                    }

                    // DismissCoroutine must run inside a coroutine, so a new Main-dispatched scope
                    // is made for each call and is not stored.
                    CoroutineScope(Dispatchers.Main).launch {
                        DismissCoroutine(dialog).run()
                    }
                }
            }
        }
    }


    override fun onActivityPostResumed(activity: Activity) {}
    override fun onActivityPrePaused(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}


    override fun onActivityPostPaused(activity: Activity) {}
    override fun onActivityPreStopped(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPostStopped(activity: Activity) {}

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Marks both the outgoing bundle and the dialog; if the same instance resumes without being
     * recreated, onActivityResumed clears the dialog flag again.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        val dialog = MinoLinSdk.webViewDialog
        if (dialog != null) {
            val dialogActivity = dialog.activity
            if (dialogActivity != null && dialogActivity == activity) {
                outState.putBoolean("restore", true)
                dialog.restoreState = true
            }
        }
    }

    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityPreDestroyed(activity: Activity) {}

    /**
     * Every destroyed activity is passed on; unlike resume and save, the check against the
     * dialog's activity is left to dialog.onDestroy.
     */
    override fun onActivityDestroyed(activity: Activity) {
        val dialog = MinoLinSdk.webViewDialog
        if (dialog != null) {
            dialog.onDestroy(activity)
        }
    }


    override fun onActivityPostDestroyed(activity: Activity) {}

    override fun onLowMemory() {}

    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL reaches the JS engine; other trim levels, like
     * onLowMemory, do nothing.
     */
    override fun onTrimMemory(level: Int) {
        when (level) {
            // critical memory pressure: tell the JS engine
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                val controller = MinoLinSdk.controller
                if (controller != null) {
                    controller.evaluateJavascript("outOfMemoryWarning()")
                }
            }
        }
    }


    /**
     * Passed to the dialog without any activity check, since ComponentCallbacks reports
     * configuration for the whole app.
     */
    override fun onConfigurationChanged(config: Configuration) {
        val dialog = MinoLinSdk.webViewDialog
        if (dialog != null) {
            dialog.onConfigurationChanged(config)
        }
    }

}
