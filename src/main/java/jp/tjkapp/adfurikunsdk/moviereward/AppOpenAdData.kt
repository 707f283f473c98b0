package jp.tjkapp.adfurikunsdk.moviereward

/**
 * What an app-open ad hands its listener. The built files name it only as a parameter type of
 * AdfurikunAppOpenAdListener.
 */
class AppOpenAdData
