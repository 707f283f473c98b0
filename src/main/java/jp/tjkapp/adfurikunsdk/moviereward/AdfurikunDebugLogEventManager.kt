/*
 * Buffers timestamped debug log lines per app id and sends them in size-limited chunks on a
 * background handler thread. setDebugLogEventInfo stores each app's GetInfo, reads the enable
 * flag, size limit and Wi-Fi rule from its ad info, and starts or stops the periodic send.
 * addDebugLogEvent appends to the shared buffer from any thread, and sendDebugLogEvent copies and
 * clears that buffer under the same lock. The flags are single globals, so the most recent GetInfo
 * that carries ad info sets them for every app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ログイベント管理クラス
 */
object AdfurikunDebugLogEventManager {
    /** イベントデータ格納マップ */
    private val getInfoMap = mutableMapOf<String, GetInfo>()

    /** デバッグログデータ格納マップ */
    private val debugLogMap = mutableMapOf<String, MutableList<String>>()

    /** ログイベントを有効にするフラグ */
    private var debugLogEnabled : Boolean? = null

    /** ログデータの最大文字数(byte) */
    private var maxLogLength = 4096

    /** WiFi接続時のみログ送信か */
    private var sendOnlyWifi = 1

    /** 定期ログ送信用 */
    private var handler: Handler? = null

    /**
     * This task reposts itself every 10000 ms on the handler thread. It keeps running until it is
     * removed from that handler or the handler is dropped, and it never creates a new one.
     */
    private val periodicSendTask = object: Runnable {
        override fun run() {
            sendDebugLogEvent()
            handler?.postDelayed(this, 10000)
        }
    }

    /**
     * ログ送信用スレッド(ハンドラー)取得
     */
    private fun getHandler(): Handler? {
        // The thread and handler are created lazily on first use, and reused until disabling sets
        // handler back to null.
        if (handler == null) {
            val thread = HandlerThread(AdfurikunDebugLogEventManager::class.java.simpleName)
            thread.start()
            handler = Handler(thread.looper)
        }
        return handler
    }

    /**
     * デバッグログデータ追加
     * @param appId APPID
     * @param log ログ
     **/
    fun addDebugLogEvent(appId: String?, log: String) {
        // Logs are dropped only after an explicit disable; while the flag is still null they are
        // buffered.
        if(debugLogEnabled == false) {
            return
        }
        try {
            if (appId.isNullOrBlank()) {
                return
            }

            // The buffer is shared with the handler thread, which copies and clears it.
            synchronized(debugLogMap) {
                if(!debugLogMap.containsKey(appId)) {
                    debugLogMap[appId] = mutableListOf()
                }

                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                debugLogMap[appId]?.add( dateFormat.format(Date()) + " " + log)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * デバッグログデータ送信
     */
    fun sendDebugLogEvent() {
        try {
            // This check is made without the lock, as a quick exit when nothing is buffered.
            if (debugLogMap.isEmpty()) {
                return
            }

            // Sending needs the flag to be exactly true, so a null flag keeps logs buffered but
            // never sends them.
            if(debugLogEnabled != true) {
                return
            }

            val sendLogs = mutableMapOf<String, MutableList<String>>()
            synchronized(debugLogMap) {
                // With the Wi-Fi rule on and no Wi-Fi, nothing is copied, yet the clear below
                // still runs, so those lines are discarded.
                if(sendOnlyWifi == 1) {
                    if (Util.getConnectionState(AdfurikunSdk.getConnectivityManager()) == ConnectivityManager.TYPE_WIFI) {
                        sendLogs.putAll(debugLogMap)
                    }
                } else {
                    sendLogs.putAll(debugLogMap)
                }
                // 全データクリア
                debugLogMap.clear()
            }

            if (sendLogs.isEmpty()) {
                return
            }
            for ((key, data) in sendLogs) {
                // Lines for an app id with no stored GetInfo are skipped, and they are already
                // cleared from the buffer.
                val getInfo = getInfoMap.get(key) ?: continue
                val msgStr = StringBuilder()
                val lineSeparator = System.getProperty("line.separator")
                // Lines are joined with the separator and sent whenever the next line would push
                // the byte count past the limit. Separator bytes are not counted, and the last
                // line is appended without a check. With a limit of 10 and a one-byte separator,
                // lines "aaaaaa", "bbbbbb" and "c" go out as "aaaaaa" plus separator, then as
                // "bbbbbb", separator and "c".
                for ((index, message) in data.withIndex()) {
                    // サーバーまで送るデータの最後だけ別処理
                    if (index == data.size - 1){
                        msgStr.append(message)
                        AdfurikunEventTracker.sendDebugLog(getInfo, msgStr.toString())
                    }
                    // dataが最大長を超える場合はサーバーに送信
                    else if (maxLogLength < msgStr.toString().toByteArray().size + message.toByteArray().size) {
                        AdfurikunEventTracker.sendDebugLog(getInfo, msgStr.toString())
                        msgStr.clear()
                        msgStr.append(message)
                        msgStr.append(lineSeparator)
                    }
                    // まだdataが最大長以下だったら維持。
                    else {
                        msgStr.append(message)
                        msgStr.append(lineSeparator)
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * GetInfoマップに情報を追加
     * @param getInfo 広告情報
     */
    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try {
            // A later call for the same app id replaces its stored GetInfo.
            getInfoMap[getInfo.appId] = getInfo

            getInfo.adInfo?.let {
                // The flag becomes true only when a DEBUG event entry exists with isValid equal to
                // 1; otherwise it becomes false.
                debugLogEnabled = if (it.adInfoEventMap.containsKey(AdInfoEvent.EventType.DEBUG.key)) {
                    val adInfoEvent = it.adInfoEventMap.get(AdInfoEvent.EventType.DEBUG.key)
                    adInfoEvent != null && adInfoEvent.isValid == 1
                } else {
                    false
                }
                maxLogLength = it.adInfoConfig.debugLogMaxLength
                sendOnlyWifi = it.adInfoConfig.debugLogSendOnlyWifi
            }

            if (debugLogEnabled == true) {
                getHandler()?.postDelayed(periodicSendTask, 10000)
            } else {
                // Disabling stops the periodic task, quits the handler thread and drops buffered
                // logs. The next enable creates a new handler thread.
                handler?.removeCallbacks(periodicSendTask)
                handler?.looper?.quit()
                synchronized(debugLogMap) { debugLogMap.clear() }
                handler = null
            }
        } catch (ex: Exception) {
        }
    }
}
