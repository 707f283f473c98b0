/*
 * Turns an ad network key into a rectangle ad worker by reflection. createWorker sends keys
 * starting with 8, 1 or 9 to RectangleWorker_Banner and all other keys through resolveWorkerName.
 * resolveWorkerName maps known keys to a RectangleWorker_ class name in this package, or returns
 * an empty name unless AdNetworkWorkerCommon.isEnable accepts the key with its network class name.
 * Every failure path, whether a blank name, a reflection error or an instance that is not a
 * NativeAdWorker, ends in null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Extend NativeAdWorker; base of the rectangle ad workers,
 * which are created by ad network key
 *
 */
abstract class RectangleWorker : NativeAdWorker() {
    companion object {

        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                var instance: Any? = null
                if (adNetworkKey.startsWith("8")
                        || adNetworkKey.startsWith("1")
                        || adNetworkKey.startsWith("9")) {
                    // keys starting with 8, 1 or 9 use RectangleWorker_Banner
                    val workerName = "${RectangleWorker::class.java.getPackage()?.name}.RectangleWorker_Banner"
                    LogUtil.debug("adfurikun", "Rectangle workerName[$workerName]")
                    // The class must have a public constructor taking the key as its single String
                    // argument; otherwise getConstructor throws and the catch below returns null.
                    val workerClass = Class.forName(workerName)
                    val constructor = workerClass.getConstructor(String::class.java)
                    instance = constructor.newInstance(adNetworkKey)
                } else {
                    val workerName = resolveWorkerName(adNetworkKey)

                    if (workerName.isBlank()) {
                        LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                        return null
                    }

                    LogUtil.debug("adfurikun", "RectangleWorker_ workerName[$workerName]")

                    val workerClass = Class.forName(workerName)
                    val constructor = workerClass.getConstructor(String::class.java)
                    instance = constructor.newInstance(adNetworkKey)
                }

                // An object of any other type is discarded and null is returned.
                if (instance is NativeAdWorker) {
                    return instance
                }
            } catch (e: Exception) {
                // Catches class lookup, constructor and instantiation errors alike; the exception
                // itself is not logged.
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }

            return null
        }

        /**
         * Returns a full class name such as the package followed by RectangleWorker_Pangle for key
         * 6090, or an empty string for unknown or rejected keys.
         */
        fun resolveWorkerName(adNetworkKey: String): String {
            var id = ""
            var className = ""
            // An unlisted key leaves id and className empty, so the check below fails and the
            // result is an empty string.
            when (adNetworkKey) {
                "6006" -> {
                    id = "Vungle"
                    className = "com.vungle.warren.Vungle"
                }
                "6016", "6040", "6041" -> {
                    id = "Fan"
                    className = "com.facebook.ads.AdSettings"
                }
                "6017", "6090", "6091", "6092", "6093", "6094" -> {
                    id = "Pangle"
                    className = "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                "6018" -> {
                    // This key uses the key itself as the suffix, giving RectangleWorker_6018.
                    id = adNetworkKey
                    className = "com.five_corp.ad.FiveAdNative"
                }
                "6019", "6060", "6160", "6161", "6162", "6163", "6164" -> {
                    id = "AdMob"
                    // The class name passed to isEnable depends on Util.isAdMobHighVersion, while
                    // the worker suffix stays AdMob in both cases.
                    className = if (Util.isAdMobHighVersion()) {
                        "com.google.android.gms.ads.admanager.AdManagerAdView"
                    } else {
                        "com.google.android.gms.ads.doubleclick.PublisherAdView"
                    }
                }
                "6110", "6111", "6112", "6113", "6114", "6115" -> {
                    id = "IronSource"
                    className = "com.ironsource.mediationsdk.IronSource"
                }
                "6120", "6121", "6122", "6123", "6124", "6125" -> {
                    id = "Mintegral"
                    className = "com.mbridge.msdk.mbbanner.view.MBBannerWebView"
                }
                "6140", "6141", "6142", "6143", "6144", "6145" -> {
                    id = "Fyber"
                    className = "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                }
            }

            // Both conditions must hold: isEnable must accept the key with its class name, and id
            // must be non-blank.
            return if (AdNetworkWorkerCommon.isEnable(adNetworkKey, className) && id.isNotBlank()) {
                return "${RectangleWorker::class.java.getPackage()?.name}.RectangleWorker_${id}"
            } else {
                ""
            }
        }
    }
}
