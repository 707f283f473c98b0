package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * The SDK's log helper, with only the call the built files make: detail_e writes an error line.
 */
object LogUtil {
    @JvmStatic
    fun detail_e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
