/*
 * Collects device, app and environment values into one shared map of snake-case parameters and
 * turns them into HTTP header pairs. setContext first runs initialize, which fills values read or
 * stored once per process: install time, the stored notch flag, ad and app set ids, disk and
 * memory. It then runs populateParams, which fills the rest and builds the headers. getHeaders
 * refreshes values that change at runtime and returns a copy of freshly rebuilt headers.
 * setContext's steps, getHeaders, reportNotch and both setters lock on the object itself, and
 * values kept across launches live in the "tr_orca_params" preferences file.
 */
package app.params

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import logging.LogLevel
import util.AppInfoReader
import util.DeviceUtils
import logging.LogConfig
import util.MemoryInfo
import util.NetworkChecker
import orchestrator.OrcaWebChromeClient
import util.SdkVersion
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import minolin.bridge.MinoLinSdk

object ParameterStorage {
    /**
     * Returns the object itself, so synchronized(instance) and synchronized(this) use the same
     * monitor.
     */
    val instance: ParameterStorage
        get() = this@ParameterStorage

    /**
     * Parameter values keyed by snake-case names; the user agent is kept URL-encoded here, unlike
     * in the headers.
     */
    val params = HashMap<String, String>()
    /**
     * Header values keyed by header names and rebuilt from params by buildHeaders; getHeaders
     * hands out copies, never this map.
     */
    private val headers = HashMap<String, String>()
    /**
     * Set at the end of initialize, so its one-time work runs once per process; it stays false if
     * initialize throws before that point.
     */
    var initialized = false
    /** The headset receiver, registered once on the application context. */
    private var headsetReceiver: HeadsetReceiver? = null
    /**
     * Maps a parameter key to its header name; a key missing here keeps its own name as the
     * header, so a param "foo" becomes header "foo".
     */
    val headerNames = mutableMapOf(
        "app_version_name" to "X-App-Version-Name",
        "app_version_number" to "X-App-Version-Number",
        "first_install_time" to "X-First-Install-Time",
        "user_agent" to "X-User-Agent",
        "os_version" to "X-OS-Version",
        "dev_platform" to "X-Dev-Platform",
        "dev_version" to "X-Dev-Version",
        "sdk_platform" to "X-SDK-Platform",
        "sdk_version" to "X-SDK-Version",
        "pkg_name" to "X-Pkg-Name",
        "user_identifier" to "X-User-Identifier",
        "free_disk_storage" to "X-Free-Disk-Storage",
        "total_disk_capacity" to "X-Total-Disk-Capacity",
        "device_identifier" to "X-Device-Identifier",
        "is_emulator" to "X-Is-Emulator",
        "supported_abis" to "X-Supported-Abis",
        "device_name" to "X-Device-Name",
        "device_brand" to "X-Device-Brand",
        "locale" to "X-User-Locale",
        "carrier" to "X-Carrier",
        "connection_type" to "X-Connection-Type",
        "has_notch" to "X-Has-Notch",
        "aid" to "X-Android-Id",
        "total_memory" to "X-Total-Memory",
        "used_memory" to "X-Used-Memory",
        "battery_level" to "X-Battery-Level",
        "is_battery_charging" to "X-Is-Battery-Charging",
        "display_dimensions" to "X-Display-Dimensions",
        "screen_scale_string" to "X-Screen-Scale",
        "pixel_size" to "X-Pixel-Size",
        "orientation" to "X-Orientation",
        "device_type" to "X-Device-Type",
        "target_sdk_version" to "X-Target-SDK-Version",
        "api_token" to "X-Api-Token",
        "vendor_identifier" to "X-Vendor-Identifier"
    )

    /** Fills the parameters that the orchestrator URL carries. */
    fun setContext(context: Context) {
        // Order matters: initialize must fill the one-time values before populateParams calls
        // buildHeaders, or they would be missing from the first headers.
        initialize(context)
        populateParams(context)
    }

    fun initialize(context: Context) {
        // JVM monitors are reentrant, so getHeaders can call this while it already holds the same
        // lock.
        synchronized(instance) {
            if (initialized)
                return

            // The first run stores the current time as the install time; later runs read the
            // stored value back, so it survives restarts.
            context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)?.let { prefs ->
                if (prefs.contains("first_install_time"))
                    params["first_install_time"] =
                        prefs.getLong("first_install_time", System.currentTimeMillis()).toString()

                else {
                    prefs.edit().putLong("first_install_time", System.currentTimeMillis()).apply()
                    params["first_install_time"] = System.currentTimeMillis().toString()
                }

                // has_notch is only known after reportNotch has stored it; until then the key is
                // absent and no X-Has-Notch header is sent.
                if (prefs.contains("has_notch"))
                    params["has_notch"] = prefs.getString("has_notch", "0").toString()
            }

            // Any failure or limited ad tracking yields null here, which is recorded as "na".
            params["device_identifier"] = getAdvertisingId(context) ?: "na"

            // use app set id as vendor id (if available)
            try {
                val appSetClient = AppSet.getClient(context)
                val task = appSetClient.appSetIdInfo

                // Waits at most 250 ms; a timeout or failure throws into the catch below, leaving
                // vendor_identifier unset.
                Tasks.await(task, 250, TimeUnit.MILLISECONDS)

                task.result?.id?.let { params["vendor_identifier"] = it }
            } catch (_: Throwable) { }

            putDiskAndMemory(context)

            initialized = true
        }
    }

    fun populateParams(context: Context) {
        synchronized(instance) {
            // One try wraps the whole fill: a failure partway skips the remaining keys, but
            // buildHeaders still runs with what was set.
            try {
                // Spaces become dashes, so a model "Model A1" is stored as "Model-A1"; the brand
                // below gets the same treatment.
                params["device_name"] = Build.MODEL.replace(' ', '-')

                params["device_brand"] = Build.MANUFACTURER.replace(' ', '-')

                params["is_emulator"] =  if (isEmulator()) "1" else "0"

                var supportedABIS = ""

                try {
                    // List text with spaces removed, so [arm64-v8a, armeabi-v7a] becomes
                    // [arm64-v8a,armeabi-v7a]; it stays empty if reading fails.
                    supportedABIS = Build.SUPPORTED_ABIS.asList().toString().replace(" ", "")
                } catch (_: Throwable) {
                }

                params["supported_abis"] = supportedABIS

                params["sdk_platform"] = "android"
                params["sdk_version"] = "3.7.0--rc0"

                // Unity is checked first, and the React Native classes are probed only when Unity
                // is absent, so an app with both reports unity.
                val unity = try {
                    Class.forName("com.unity3d.player.UnityPlayer")

                    true
                } catch (_: ClassNotFoundException) {
                    false
                }

                val react = if (!unity) {
                    try {
                        Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")

                        true
                    } catch (_: ClassNotFoundException) {
                        try {
                            Class.forName("com.minolin.tapsdk.TapsdkPackage")

                            true
                        } catch (_: ClassNotFoundException) {
                            false
                        }
                    }
                } else {
                    false
                }

                params["dev_platform"] = if (unity) {
                    "unity"
                } else if (react) {
                    "react"
                } else {
                    "android"
                }

                params["dev_version"] = SdkVersion.version()

                // Uses the system display metrics, so a width of 1080 and a height of 2400 pixels
                // gives "1080x2400".
                params["pixel_size"] =
                    Resources.getSystem().displayMetrics.widthPixels.toString() + 'x' +
                            Resources.getSystem().displayMetrics.heightPixels.toString()

                params["locale"] = Locale.getDefault().language

                params["os_version"] = Build.VERSION.SDK_INT.toString()

                params["screen_scale_string"] = Resources.getSystem().displayMetrics.density.toString()

                params["pkg_name"] = context.packageName

                params["target_sdk_version"] = context.applicationInfo.targetSdkVersion.toString()

                // A square screen counts as portrait because the test is height >= width.
                params["orientation"] =
                    if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) {
                        "portrait"
                    } else {
                        "landscape"
                    }

                // A missing or unreadable resource falls back to false, so the device is reported
                // as a phone.
                val isLargeDevice = try {
                    context.resources.getBoolean(R.bool.isLargeScreenDevice)
                } catch (_:Throwable) {
                    false
                }

                params["device_type"] = if (isLargeDevice) "tablet" else "phone"

                // app version
                AppInfoReader.read(context)?.let {
                    // Both version keys stay unset when no app info is read.
                    params["app_version_name"] = it.versionName

                    params["app_version_number"] = it.versionCode.toString()
                }

                // user agent
                params["user_agent"] = try {
                    // Encoded for the parameter map; buildHeaders decodes it back for
                    // X-User-Agent. Any failure stores an empty string.
                    URLEncoder.encode(WebSettings.getDefaultUserAgent(context), "UTF-8")
                } catch (_: Throwable) { "" }

                // connection type
                params["connection_type"] = NetworkChecker.connectionType(context)

                // carrier
                try {
                    // A missing telephony service or any error leaves carrier as an empty string.
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

                    params["carrier"] = tm?.networkOperatorName ?: ""
                } catch (_:Throwable) {
                    params["carrier"] = ""
                }

                // "Android ID"
                val androidId = try {
                    // The Android ID is stored Base64-encoded with the URL-safe alphabet; a null
                    // ID throws on toByteArray and ends as "na".
                    Base64.encodeToString(
                        Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        ).toByteArray(),
                        Base64.URL_SAFE
                    )
                } catch (_: Throwable) {
                    null
                }

                params["aid"] = androidId ?: "na"

                // Registers only on the first successful call; later calls do nothing.
                registerHeadsetReceiver(context)

                putBatteryInfo(context)

                params["display_dimensions"] = DeviceUtils.displayDimensions(context)
            } catch (t: Throwable) {
                if (LogConfig.level == LogLevel.DEBUG) Log.e("[TR] ParameterStorage", "failed to populate orca parameters", t)
            }

            // Runs outside the try, so headers are rebuilt even after a failure above; it does not
            // clear old headers, so stale keys stay until getHeaders clears them.
            buildHeaders()
        }
    }

    /**
     * Returns an empty map when no application context is set, without refreshing anything.
     */
    fun getHeaders(): HashMap<String, String> {
        val internalHeaders = HashMap<String, String>()

        MinoLinSdk.appContext?.let { context ->
            synchronized(instance) {
                // Makes sure the one-time values exist even if setContext was never called; values
                // set only by populateParams, such as the device name, stay absent in that case.
                initialize(context)

                // Refreshes values that change while the app runs before rebuilding the headers.
                putBatteryInfo(context)

                putDiskAndMemory(context)

                registerHeadsetReceiver(context)

                params["connection_type"] = NetworkChecker.connectionType(context)

                params["orientation"] =
                    if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) {
                        "portrait"
                    } else {
                        "landscape"
                    }

                // replace header values
                headers.clear()
                // Clearing first drops headers whose params are gone; the api token and user
                // identifier survive because their setters also write params.
                buildHeaders()
                // Copied under the lock, so callers get a snapshot that later updates cannot
                // change.
                internalHeaders.putAll(headers)
            }
        }

        return internalHeaders
    }

    /**
     * Updates the in-memory flag at once under the lock and persists it on an IO coroutine, so
     * initialize reads it on the next process start; write failures are ignored.
     */
    fun reportNotch(context: TRWebViewActivity, hasNotch: Boolean) {
        val value = if (hasNotch) "1" else "0"

        synchronized(instance) {
            params["has_notch"] = value
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                    .edit().putString("has_notch", value).apply()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Writes both maps, so the token survives the clear-and-rebuild done by getHeaders.
     */
    fun setApiToken(apiToken: String) {
        synchronized(instance) {
            headers["X-Api-Token"] = apiToken
            params["api_token"] = apiToken
        }
    }

    /**
     * A null identifier is stored as an empty string in both maps, so the key is always present
     * after this call.
     */
    fun setUserIdentifier(userIdentifier: String?) {
        synchronized(instance) {
            headers["X-User-Identifier"] = userIdentifier ?: ""
            params["user_identifier"] = userIdentifier ?: ""
        }
    }

    /**
     * Not locked itself; callers in this object hold the object lock. Any failure leaves headers
     * unchanged. Example: params aid=abc gives X-Android-Id=abc.
     */
    fun buildHeaders() {
        try {
            val paramsWithHeaderNames = mutableMapOf<String, String>()

            // convert parameter names to headers
            params.forEach {
                paramsWithHeaderNames[headerNames[it.key] ?: it.key] = it.value
            }

            // decode user agent
            paramsWithHeaderNames["X-User-Agent"]?.let {
                // Reverses the encoding done in populateParams, so Mozilla%2F5.0 becomes
                // Mozilla/5.0.
                paramsWithHeaderNames["X-User-Agent"] = URLDecoder.decode(it, "UTF-8")
            }

            // putAll only adds or replaces, so keys absent from params remain from earlier builds.
            headers.putAll(paramsWithHeaderNames)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null on any exception, such as an unavailable ad id service; initialize then records
     * "na".
     */
    fun getAdvertisingId(context: Context): String? {
        return try {
            val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)

            val advertisingIdInfo: AdvertisingIdClient.Info =
                AdvertisingIdClient.getAdvertisingIdInfo(context)

            // When tracking is limited, null is returned, even if an id was stored earlier, and
            // nothing is stored, so the next call asks again.
            if (advertisingIdInfo.isLimitAdTrackingEnabled) {
                null
            } else if (prefs.contains("device_id")) {
                // Once an id is stored, it is returned while tracking is allowed.
                prefs.getString("device_id", "na")
            } else {
                // If the service reports no id, nothing is stored and null is returned.
                advertisingIdInfo.id?.let {
                    prefs.edit().putString("device_id", it).apply()

                    it
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * One try covers all four values: a failure keeps the keys already written and skips the rest.
     */
    fun putDiskAndMemory(context: Context) {
        try {
            params["free_disk_storage"] =
                OrcaWebChromeClient.freeDiskStorage().toString()

            params["total_disk_capacity"] =
                OrcaWebChromeClient.totalDiskCapacity().toString()

            params["total_memory"] =
                MemoryInfo.totalMemory(context).toString()

            params["used_memory"] =
                MemoryInfo.usedMemory(context).toString()
        } catch (_: Throwable) { }
    }

    /**
     * Capacity is the charge percentage reported by BatteryManager; both keys stay unchanged if
     * the service is missing or reading fails.
     */
    fun putBatteryInfo(context: Context) {
        try {
            (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?)?.let { bm ->
                params["is_battery_charging"] = if (bm.isCharging) "1" else "0"

                params["battery_level"] = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
            }
        } catch (_: Throwable) {
        }
    }

    /** Registers one headset receiver for the whole process, on the first call. */
    fun registerHeadsetReceiver(context: Context) {
        if (headsetReceiver == null) {
            // listen for headset plugged events
            val receiver = HeadsetReceiver()

            // register receiver
            try {
                context.registerReceiver(
                    receiver,
                    IntentFilter(Intent.ACTION_HEADSET_PLUG)
                )
                // Stored only after registration succeeds, so a failed attempt is retried on the
                // next call.
                headsetReceiver = receiver
            } catch (_: Throwable) {
            }
        }
    }

    fun isEmulator(): Boolean {
        // From Android 12 (S) on, a product name containing "sdk" also counts; before that only
        // the two hardware names are checked.
        return if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Build.PRODUCT.contains("sdk")
                    || Build.HARDWARE.contains("goldfish")
                    || Build.HARDWARE.contains("ranchu")
        } else {
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
        }
    }
}
