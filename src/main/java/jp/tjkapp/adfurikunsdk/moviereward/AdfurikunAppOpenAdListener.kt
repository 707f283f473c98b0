/*
 * Callbacks for an app-open ad: two report the prepare result by app id, and three report start,
 * close and failure of playback with AppOpenAdData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(adfurikunAppId: String?)
    fun onPrepareFailure(adfurikunAppId: String?, error: AdfurikunMovieError?)
    fun onStartPlaying(data: AppOpenAdData)
    fun onAdClose(data: AppOpenAdData)
    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
}
