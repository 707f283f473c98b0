/*
 * Validates per-network option Bundles and pushes the host app's privacy and test settings into
 * each ad network SDK. isCheckParams checks that a Bundle holds every identifier a given network
 * needs, running each key through isNotBlankParam. The set methods read the shared
 * AdfurikunMovieOptions flags isChildDirected, isGoogleFamiliesPolicy and hasUserConsent, where
 * null means unknown. An unknown flag usually means no call to that network's setter, though AdMob
 * writes an unspecified tag and Fyber clears stored consent. Test and logging switches combine
 * AdfurikunSdk.isAdNetworkTestMode with the caller's debug flag, and every method except
 * setUnityAds catches and drops any Exception.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.five_corp.ad.FiveAdConfig
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.system.a
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.vungle.warren.Vungle

import h.a.d

import jp.maio.sdk.android.MaioAds

@Suppress("unused")
object AdNetworkSetting {

    /**
     * Keys looked up in the per-network options Bundle; isCheckParams reads a subset of them, and
     * one key can serve several networks, such as placement_id for Unity Ads, FAN, Mintegral and
     * Fyber.
     */
    const val KEY_FROM_ROOT = "from_root"
    const val KEY_TAG = "tag"
    const val KEY_SID = "sid"
    const val KEY_GAME_ID = "game_id"
    const val KEY_MEDIA_ID = "media_id"
    const val KEY_APP_KEY = "app_key"
    const val KEY_API_KEY = "api_key"
    const val KEY_AD_SPOT_ID = "adspot_id"
    const val KEY_APPLICATION_ID = "application_id"
    const val KEY_ZONE_ID = "zone_id"
    const val KEY_SPOT_ID = "spot_id"
    const val KEY_AD_UNIT_ID = "ad_unit_id"
    const val KEY_APP_ID = "app_id"
    const val KEY_SLOT_ID = "slot_id"
    const val KEY_PLACEMENT_ID = "placement_id"
    const val KEY_INSTANCE_ID = "instance_id"
    const val KEY_UNIT_ID = "unit_id"
    const val KEY_FRAME_ID = "frame_id"
    const val KEY_PACKAGE_NAME = "package_name"
    const val KEY_APPID = "appid"
    const val KEY_AD_SLOT_ID = "ad_slot_id"
    const val KEY_PLACEMENT_REFERENCE_ID = "placement_reference_id"
    const val KEY_BANNER_TYPE = "banner_type"

    // A parameter counts as set when it is neither blank nor the literal text "null"
    fun isNotBlankParam(param: String?) =
        !(param == null || param.isBlank() || param == "null")

    /**
     * Returns true only when every key the network needs holds a usable value, checked with
     * isNotBlankParam; for example, Pangle with appid "123" and an ad_slot_id of "null" yields
     * false.
     */
    fun isCheckParams(options: Bundle?, adNetwork: AdfurikunAdNetwork.AdNetwork): Boolean {
        try {
            if (options != null) {
                when (adNetwork) {
                    AdfurikunAdNetwork.AdNetwork.APPLOVIN -> {
                        return isNotBlankParam(options.getString(KEY_ZONE_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.UNITY_ADS -> {
                        return isNotBlankParam(options.getString(KEY_GAME_ID))
                                && isNotBlankParam(options.getString(KEY_PLACEMENT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.MAIO -> {
                        return isNotBlankParam(options.getString(KEY_MEDIA_ID))
                                && isNotBlankParam(options.getString(KEY_SPOT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.VUNGLE -> {
                        return isNotBlankParam(options.getString(KEY_APPLICATION_ID))
                                && isNotBlankParam(options.getString(KEY_PLACEMENT_REFERENCE_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.FIVE -> {
                        return isNotBlankParam(options.getString(KEY_APP_ID))
                                && isNotBlankParam(options.getString(KEY_SLOT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.AMOAD -> {
                        return isNotBlankParam(options.getString(KEY_SID))
                    }
                    AdfurikunAdNetwork.AdNetwork.FAN -> {
                        return isNotBlankParam(options.getString(KEY_PLACEMENT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.PANGLE -> {
                        return isNotBlankParam(options.getString(KEY_APPID))
                                && isNotBlankParam(options.getString(KEY_AD_SLOT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.ADMOB -> {
                        return isNotBlankParam(options.getString(KEY_AD_UNIT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.IRONSOURCE -> {
                        return isNotBlankParam(options.getString(KEY_APP_KEY))
                                && isNotBlankParam(options.getString(KEY_INSTANCE_ID))
                    }
                    // Mintegral is the strictest case: app_key, app_id, placement_id and unit_id
                    // must all pass, so one blank value rejects the Bundle.
                    AdfurikunAdNetwork.AdNetwork.MINTEGRAL -> {
                        return isNotBlankParam(options.getString(KEY_APP_KEY)) &&
                                isNotBlankParam(options.getString(KEY_APP_ID)) &&
                                isNotBlankParam(options.getString(KEY_PLACEMENT_ID)) &&
                                isNotBlankParam(options.getString(KEY_UNIT_ID))
                    }
                    AdfurikunAdNetwork.AdNetwork.FYBER -> {
                        return isNotBlankParam(options.getString(KEY_APP_ID))
                                && isNotBlankParam(options.getString(KEY_PLACEMENT_ID))
                    }
                    else -> Unit
                }
            }
        } catch (e: Exception) {
        }
        // Reached when options is null, the network has no rule above, or a Bundle read throws;
        // each case reports the parameters as unusable.
        return false
    }

    @JvmStatic
    fun setAmoAd(isDebugMode: Boolean) {
        try {
            d.b().run {
                // The flag is true if either the global test mode or the caller's debug flag is
                // on, and it is stored as b on the object that d.b() returns.
                b = AdfurikunSdk.isAdNetworkTestMode() || isDebugMode

                // The formatted text is handed to c only when that flag is true.
                if (b) {
                    c(String.format("AMoAd SDK for Android ver %s (C) CA Wise, Inc.", "5.2.25"))
                }
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setMaio(isDebugMode: Boolean) {
        try {
            // Test mode is on if either the global setting or the caller's debug flag is on.
            MaioAds.setAdTestMode(AdfurikunSdk.isAdNetworkTestMode() || isDebugMode)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setVungle() {
        try {
            // Merges two flags: a true isChildDirected wins, otherwise a known
            // isGoogleFamiliesPolicy replaces it; for example, false plus true gives true, while
            // null plus null leaves it null.
            var isMCTS = AdfurikunMovieOptions.isChildDirected

            AdfurikunMovieOptions.isGoogleFamiliesPolicy?.run {
                if (isMCTS != true) {
                    isMCTS = this
                }
            }

            // Null means neither flag is known, so the COPPA status is not sent at all.
            isMCTS?.run {
                Vungle.updateUserCoppaStatus(this)
            }

            AdfurikunMovieOptions.hasUserConsent?.run {
                // Consent true maps to OPTED_IN and false to OPTED_OUT; unknown consent sends
                // nothing.
                Vungle.updateConsentStatus(if (this) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "3.21.0")
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setFive(config: FiveAdConfig, isDebugMode: Boolean) {
        try {
            // Writes straight into the caller's config, so it only matters if the caller builds
            // the Five SDK from this config afterwards.
            config.isTest = AdfurikunSdk.isAdNetworkTestMode() || isDebugMode
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setUnityAds(context: Context, isDebugMode: Boolean) {
        try {
            val metaData = MediationMetaData(context)
            // An unknown families-policy flag is treated as false here, unlike setVungle, which
            // skips the call.
            val isGFP = AdfurikunMovieOptions.isGoogleFamiliesPolicy ?: false

            metaData.apply {
                // Privacy mode is always written: "app" under the families policy, "none"
                // otherwise.
                if (isGFP) {
                    set("privacy.mode", "app")
                } else {
                    set("privacy.mode", "none")
                }

                // Non-behavioral is true only when the app is child-directed and not under the
                // families policy; for example, child-directed true with the policy true still
                // writes false.
                if (AdfurikunMovieOptions.isChildDirected ?: false &&
                    !isGFP) {
                    set("user.nonbehavioral", true)
                } else {
                    set("user.nonbehavioral", false)
                }

                // gdpr.consent is written only when consent is known.
                AdfurikunMovieOptions.hasUserConsent?.run {
                    set("gdpr.consent", this)
                }

                // The set calls only stage entries in metaData; commit stores them.
                commit()
            }

        } catch(tr: Throwable) {
            // Only NoSuchMethodError is tolerated here; any other error, including ordinary
            // exceptions, is rethrown to the caller.
            when (tr) {
                is NoSuchMethodError -> {
                    // ignore
                }
                else -> {
                    throw tr
                }
            }
        }

        // Runs outside the try, so it still runs after a tolerated NoSuchMethodError, and any
        // exception it throws reaches the caller.
        UnityAds.setDebugMode(AdfurikunSdk.isAdNetworkTestMode() || isDebugMode)
    }

    @JvmStatic
    fun setAppLovin(context: Context, sdk: AppLovinSdk, isDebugMode: Boolean) {
        try {
            // Uses the same merge as setVungle: a true isChildDirected wins, otherwise a known
            // families-policy value is used.
            var isAgeRestrictedUser = AdfurikunMovieOptions.isChildDirected

            AdfurikunMovieOptions.isGoogleFamiliesPolicy?.run {
                if (isAgeRestrictedUser != true) {
                    isAgeRestrictedUser = this
                }
            }

            isAgeRestrictedUser?.run {
                AppLovinPrivacySettings.setIsAgeRestrictedUser(this, context)
            }

            AdfurikunMovieOptions.hasUserConsent?.run {
                AppLovinPrivacySettings.setHasUserConsent(this, context)
            }

            // settings is read with a safe call, so a null settings object skips the debugger and
            // logging switches without an error.
            sdk.settings?.run {
                setCreativeDebuggerEnabled(AdfurikunSdk.isAdNetworkTestMode() || isDebugMode)
            }

            sdk.settings?.run {
                setVerboseLogging(AdfurikunSdk.isAdNetworkTestMode() || isDebugMode)
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setPangle(builder: PAGConfig.Builder, isDebugMode: Boolean) {
        try {
            // Pangle takes ints, so true becomes 1 and false becomes 0; unknown values leave the
            // builder untouched.
            AdfurikunMovieOptions.isChildDirected?.run {
                builder.setChildDirected(if (this) 1 else 0)
            }

            AdfurikunMovieOptions.hasUserConsent?.run {
                builder.setGDPRConsent(if (this) 1 else 0)
            }

            // The debug log is always set, even when neither privacy flag is known.
            builder.debugLog(AdfurikunSdk.isAdNetworkTestMode() || isDebugMode)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setAdMob() {
        try {
            // Starts from the current global request configuration, so fields not touched below
            // keep their values once it is set back.
            MobileAds.getRequestConfiguration().toBuilder().also {
                AdfurikunMovieOptions.isChildDirected?.run {
                    // The tag is left unspecified when child-directed is unknown.
                    it.setTagForChildDirectedTreatment(if (this) {
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    } else {
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                    })
                } ?: it.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)

                // A known families-policy flag may override the tag set just above and also
                // controls the content rating.
                AdfurikunMovieOptions.isGoogleFamiliesPolicy?.run {
                    val setting = if (this) {
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                    } else {
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                    }

                    // The families policy replaces the tag only when isChildDirected is not true;
                    // for example, child-directed false with the policy true gives
                    // TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE and rating G.
                    if (AdfurikunMovieOptions.isChildDirected != true) {
                        it.setTagForChildDirectedTreatment(setting)
                    }

                    it.setMaxAdContentRating(
                        if (this) {
                            RequestConfiguration.MAX_AD_CONTENT_RATING_G
                        } else {
                            RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED
                        }
                    )
                } ?: run {
                    // With no families-policy value, an unknown isChildDirected again yields the
                    // unspecified tag, and the content rating is reset to unspecified.
                    if (AdfurikunMovieOptions.isChildDirected == null) {
                        it.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                    }

                    it.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
                }

                // The built configuration becomes the global one that MobileAds applies to later
                // ad requests.
                MobileAds.setRequestConfiguration(it.build())
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setFyber() {
        try {
            // Only a true value makes a call; false or null leaves the Fyber audience setting as
            // it is.
            AdfurikunMovieOptions.isChildDirected?.run {
                if (this) {
                    InneractiveAdManager.currentAudienceAppliesToCoppa()
                }
            }

            // A true families-policy flag marks the audience as a child; false makes no call.
            AdfurikunMovieOptions.isGoogleFamiliesPolicy?.run {
                if (this) {
                    InneractiveAdManager.currentAudienceIsAChild()
                }
            }

            // Known consent is passed through, while unknown consent clears any consent data
            // already stored.
            AdfurikunMovieOptions.hasUserConsent?.run {
                InneractiveAdManager.setGdprConsent(this)
            } ?: InneractiveAdManager.clearGdprConsentData()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setIronSource() {
        try {
            AdfurikunMovieOptions.isChildDirected?.run {
                IronSource.setMetaData("is_child_directed", this.toString())
            }

            // The families-policy value is sent as the device-id opt-out flag.
            AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let { isDOO ->
                IronSource.setMetaData("is_deviceid_optout", isDOO.toString())

                // It also replaces is_child_directed unless the app is child-directed, so
                // child-directed false with the policy true sends "true".
                if (AdfurikunMovieOptions.isChildDirected != true) {
                    IronSource.setMetaData("is_child_directed", isDOO.toString())
                }
            }

            // Consent is forwarded only when known; unknown consent leaves IronSource unchanged.
            AdfurikunMovieOptions.hasUserConsent?.run {
                IronSource.setConsent(this)
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setMintegral(context: Context, sdk: a) {
        try {
            // COPPA status is sent to sdk only when isChildDirected is known.
            AdfurikunMovieOptions.isChildDirected?.run {
                sdk.setCoppaStatus(context, this)
            }

            AdfurikunMovieOptions.hasUserConsent?.run {
                // Consent true becomes 1 and false becomes 0 before it is passed to
                // setConsentStatus.
                val consent = when(this) {
                    true -> 1
                    else -> 0
                }
                sdk.setConsentStatus(context, consent)
            }
        } catch (e: Exception) {
        }
    }
}
