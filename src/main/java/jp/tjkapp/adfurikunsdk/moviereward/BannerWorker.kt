/*
 * Maps an ad-network key to a banner worker class and builds that worker by reflection.
 * createWorker sends keys starting with 1, 8 or 9 to BannerWorker_Banner. Any other key goes
 * through getWorkerClassName, which picks a network name and an SDK class to check, then forms a
 * class name in this package. A blank name, a thrown exception or an instance that is not a
 * NativeAdWorker all yield null. Each worker class needs a constructor taking the key string.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class BannerWorker: NativeAdWorker() {

	companion object {
        fun getWorkerClassName(adNetworkKey: String): String {
			// Each branch builds a two-element array that is unpacked into the network name and
			// the SDK class passed to isEnable; key 6006, for example, gives Vungle and
			// com.vungle.warren.Vungle.
			val (networkName: String, sdkClassName: String) = when (adNetworkKey) {
				"6000",
				"6011",
				"6012",
				"6013",
				"6014",
				"6015" -> {
					arrayOf(
						"AppLovin",
						"com.applovin.sdk.AppLovinSdk"
					)
				}
				"6001",
				"6030",
				"6031",
				"6032",
				"6033",
				"6034" -> {
					arrayOf(
						"UnityAds",
						"com.unity3d.ads.UnityAds"
					)
				}
				"6006" -> {
					arrayOf(
						"Vungle",
						"com.vungle.warren.Vungle"
					)
				}
				"6016",
				"6040",
				"6041" -> {
					arrayOf(
						"Fan",
						"com.facebook.ads.AdSettings"
					)
				}
				"6017",
				"6090",
				"6091",
				"6092",
				"6093",
				"6094" -> {
					arrayOf(
						"Pangle",
						"com.bytedance.sdk.openadsdk.api.init.PAGSdk"
					)
				}
				"6019",
				"6060",
				"6160",
				"6161",
				"6162",
				"6163",
				"6164" -> {
					arrayOf(
							"AdMob",
							if (Util.isAdMobHighVersion()) {
								"com.google.android.gms.ads.admanager.AdManagerAdView"
							} else {
                                "com.google.android.gms.ads.doubleclick.PublisherAdView"
                            }
					)
				}
				"6110",
				"6111",
				"6112",
				"6113",
				"6114",
				"6115" -> {
					arrayOf(
						"IronSource",
						"com.ironsource.mediationsdk.IronSource"
					)
				}
				"6120",
				"6121",
				"6122",
				"6123",
				"6124",
				"6125" -> {
					arrayOf(
						"Mintegral",
						"com.mbridge.msdk.mbbanner.view.MBBannerWebView"
					)
				}
				"6140",
				"6141",
				"6142",
				"6143",
				"6144",
				"6145" -> {
					arrayOf(
						"Fyber",
						"com.fyber.inneractive.sdk.external.InneractiveAdManager"
					)
				}
				else -> {
					// An unknown key gets a blank network name, so the check below fails and an
					// empty string is returned.
					arrayOf(
						"",
						""
					)
				}
			}

			if (AdNetworkWorkerCommon.isEnable(adNetworkKey, sdkClassName) && networkName.isNotBlank()) {
				// When key 6006 passes the check, this gives the package name followed by
				// .BannerWorker_Vungle.
				return "${BannerWorker::class.java.`package`?.name}.BannerWorker_$networkName"
			}

			return ""
		}

		/**
		 * create worker
		 */
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
			try {
				// The prefix test comes first, so keys starting with 1, 8 or 9 never reach
				// getWorkerClassName.
				val worker: Any = if (adNetworkKey.startsWith("1")
					|| adNetworkKey.startsWith("8")
					|| adNetworkKey.startsWith("9")) {

					val workerName = "${BannerWorker::class.java.`package`?.name}.BannerWorker_Banner"

					LogUtil.debug("adfurikun", "workerName[$workerName]")

					Class.forName(workerName).getConstructor(String::class.java).newInstance(adNetworkKey)
				} else {
					val workerName = getWorkerClassName(adNetworkKey)
					if (workerName.isBlank()) {
						LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")

						return null
					}

					LogUtil.debug("adfurikun", "BannerWorker_ workerName[$workerName]")

					Class.forName(workerName).getConstructor(String::class.java).newInstance(adNetworkKey)
				}

				// newInstance returns Any, so a class that is not a NativeAdWorker yields null
				// instead of a failed cast.
				return if (worker is NativeAdWorker) {
					worker
				} else {
					null
				}
			} catch (e: Exception) {

				// A missing class, a missing String constructor or an exception thrown by the
				// constructor ends here and gives null.
				LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
				return null
			}
		}
	}

}
