package jp.tjkapp.adfurikunsdk.moviereward

/**
 * An ad network's load error. The built files name it only as the element type of
 * AdfurikunMovieError.adNetworkErrorList.
 */
class AdNetworkError
