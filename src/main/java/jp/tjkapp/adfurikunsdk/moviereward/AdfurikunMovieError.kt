/*
 * Wraps a movie ad failure as one error type plus an optional list of per-network errors.
 * errorCode and errorMessage are both derived from errorType on every read, so changing the type
 * changes both. Instances can be built only inside the module, and an instance made without a type
 * reports OTHER_ERROR.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunMovieError {

    var errorType: MovieErrorType = MovieErrorType.OTHER_ERROR
        internal set

    var adNetworkErrorList: List<AdNetworkError>? = null
        private set

    internal constructor() {}

    internal constructor(errorType: MovieErrorType) {
        this.errorType = errorType
    }

    internal constructor(errorType: MovieErrorType, errorList: List<AdNetworkError>?) {
        this.errorType = errorType
        this.adNetworkErrorList = errorList
    }

    /**
     * The code is the enum ordinal, so NO_AD gives 0 and PLAYBACK_FREQUENCY_INTERVAL_FAILURE gives
     * 10; reordering or inserting constants in MovieErrorType changes the codes callers see.
     */
    val errorCode: Int
        get() = errorType.ordinal

    val errorMessage: String
        get() = when (errorType) {
            MovieErrorType.NO_AD -> "no ad"
            MovieErrorType.NO_NETWORK -> "no network"
            MovieErrorType.LOADING -> "loading"
            MovieErrorType.INVALID_APP_ID -> "invalid app id"
            MovieErrorType.API_REQUEST_FAILURE -> "api request failure"
            MovieErrorType.NO_SUPPORT_API_VERSION -> "not supported api version"
            MovieErrorType.PLAYER_ITEM_LOAD_FAILURE -> "player item load failure"
            MovieErrorType.PLAYER_ITEM_PLAY_FAILURE -> "player item play failure"
            MovieErrorType.OTHER_ERROR -> "other error"
            MovieErrorType.PLAYBACK_FREQUENCY_FAILURE -> "playback frequency failure"
            MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE -> "playback frequency interval failure"
        }

    internal enum class BannerErrorType {
        NOT_NATIVE_ID,
        SETTING_EMPTY,
        BAD_REQUEST,
        ADAPI_ERR,
        CONNECT_ERR,
        UNKNOWN_ERR,
        AD_EMPTY,
        NOT_FOUND,
        NO_SUPPORT_API,
        NO_SUPPORT_TYPE,
        NO_ERROR
    }

    enum class MovieErrorType {
        NO_AD,
        NO_NETWORK,
        LOADING,
        INVALID_APP_ID,
        API_REQUEST_FAILURE,
        NO_SUPPORT_API_VERSION,
        PLAYER_ITEM_LOAD_FAILURE,
        PLAYER_ITEM_PLAY_FAILURE,
        OTHER_ERROR,
        PLAYBACK_FREQUENCY_FAILURE,
        PLAYBACK_FREQUENCY_INTERVAL_FAILURE
    }
}
