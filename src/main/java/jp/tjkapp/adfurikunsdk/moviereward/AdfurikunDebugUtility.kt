/*
 * Debug switches that force event sending and override per-app ad network settings. The flags and
 * the map are read by other parts of the SDK. When a notice cannot be sent yet, because there is
 * no ad info or no severe event URL, the matching Severe flag is set instead of sending it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import kotlin.jvm.JvmStatic

object AdfurikunDebugUtility {

    /**
     * Maps each app id to a map from ad network key to an integer setting.
     */
    internal val adNetworkInfoMap = HashMap<String, HashMap<String, Int>>()
    internal var isForceSendEvent = false
    internal var isForceSendEventSevere = false
    internal var isAdNetworkInformationSevere = false

    /**
     * イベント送信機能強制ON
     */
    @JvmStatic
    fun forceSendEvent() {
        isForceSendEvent = true
        val adInfo = AdfurikunEventSender.mLatestMediator?.mGetInfo?.adInfo
        if(adInfo != null) {
            isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(AdfurikunEventSender.mLatestMediator, "force send event is on.")
        } else {
            isForceSendEventSevere = true
        }
    }

    /**
     * 強制設定をすべて解除
     */
    @JvmStatic
    fun forceStop() {
        // Clears every forced setting, including all stored ad network overrides.
        isForceSendEvent = false
        isForceSendEventSevere = false
        isAdNetworkInformationSevere = false
        adNetworkInfoMap.clear()
    }

    /**
     * リワード動画の広告ネットワーク情報を強制設定
     *
     * @param[appId] adfurikun管理画面に表示されているapp_id
     * @param[adNetworkInformation] 各広告ネットワークの設定情報を格納したHashMap
     */
    @JvmStatic
    fun setAdNetworkInformation(appId: String, adNetworkInformation: HashMap<String, Int>) {
        if (appId.isBlank() || adNetworkInformation.isEmpty()) {
            return
        }
        // The caller's map is stored as it is and replaces any earlier entry for the same app id.
        adNetworkInfoMap.put(appId, adNetworkInformation)

        val severeEventUrl = FileUtil.getSevereEventUrl(appId)
        if(severeEventUrl.isNotBlank()) {
            isAdNetworkInformationSevere = false
            AdfurikunEventTracker.sendSevereError(null, "adnetwork information is set.")
        } else {
            isAdNetworkInformationSevere = true
        }
    }

    /**
     * リワード動画の広告ネットワーク情報を強制設定(プラグイン用)
     *
     * @param[appId] adfurikun管理画面に表示されているapp_id
     * @param[adNetworkInformation] 各広告ネットワークの設定情報を格納したHashMap
     */
    @JvmStatic
    fun setAdNetworkInformationToPlugin(appId: String, adNetworkInformation: HashMap<String, String>) {
        try {
            if (appId.isBlank() || adNetworkInformation.isEmpty()) {
                return
            }

            val adNetworkInfo = HashMap<String, Int>()

            adNetworkInformation.forEach {
                val key = it.key
                // A value that is not an integer throws, the catch below swallows it, and nothing
                // is stored. For example, {"a":"1","b":"x"} leaves no override for the app.
                val value = Integer.parseInt(it.value)
                adNetworkInfo.put(key, value)
            }
            setAdNetworkInformation(appId, adNetworkInfo)

        } catch (ex: Exception) {

        }


    }
}
