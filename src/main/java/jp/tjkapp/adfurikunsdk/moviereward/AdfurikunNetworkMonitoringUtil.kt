/*
 * Starts an optional network monitoring library, which is looked up by class name at run time and
 * called through reflection so the SDK still runs without it. A call that passes the context and
 * enable checks records its outcome in monitoringEnabled, and every later call then returns at
 * once. Calls that fail those first checks record nothing and can be retried.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

import androidx.annotation.Keep

import java.util.Random

@Keep
internal object AdfurikunNetworkMonitoringUtil {
    /**
     * Null means nothing has been decided yet, and false means the version or sampling check
     * turned monitoring off. True is set after the attempt even when the class was missing or
     * initialize threw.
     */
    private var monitoringEnabled: Boolean? = null

    const val NETWORK_MONITOR_CLASS_NAME =
        "jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring"

    @Keep
    fun start(
        context: Context?,
        appId: String?,
        adfTrackingId: String?,
        adfSdkVersion: String?,
        enable: Int,
        minimumVersion: String,
        samplingRate: Int
    ) {
        if (monitoringEnabled != null) {
            return
        }

        if (context == null || enable != 1) {
            return
        }

        // Versions compare part by part as numbers, so "3.3.0" is below "3.21.0". Monitoring is
        // off for good when minimumVersion is above "3.21.0".
        val sdkParts = "3.21.0".split(".")
        val minimumParts = minimumVersion.trim().split(".")
        val versionOrder = (0 until maxOf(sdkParts.size, minimumParts.size)).map { i ->
            (minimumParts.getOrNull(i)?.toIntOrNull() ?: 0).compareTo(sdkParts.getOrNull(i)?.toIntOrNull() ?: 0)
        }.firstOrNull { it != 0 } ?: 0
        if (minimumVersion.isNotBlank() && versionOrder > 0) {
            monitoringEnabled = false
            return
        }

        // samplingRate is a percent: 100 or more always passes and 0 or less never does. A rate of
        // 30 passes when the random draw from 0 to 99 is below 30, about 30% of the time.
        if (samplingRate < 100) {
            if (samplingRate <= 0 || samplingRate <= Random().nextInt(100)) {
                monitoringEnabled = false
                return
            }
        }

        try {
            var monitoringFound = false
            try {
                Class.forName(NETWORK_MONITOR_CLASS_NAME)
                monitoringFound = true
            } catch (ignore: ClassNotFoundException) {
            }

            if (monitoringFound) {
                // initialize is called as a static method with a null receiver, passing the
                // context, app id, tracking id and SDK version; any exception from the lookup or
                // the call is swallowed by the outer catch.
                Class.forName(NETWORK_MONITOR_CLASS_NAME).let { clazz ->
                    clazz.getMethod(
                        "initialize",
                        Context::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java
                    ).invoke(null, context, appId, adfTrackingId, adfSdkVersion)
                }
            }
        } catch (e: Exception) {
        }

        monitoringEnabled = true
    }
}
