/*
 * Wraps Android SharedPreferences so that a value can be read or written with a possibly null
 * Context and a file name in one call. Each setter and getter that takes a context first resolves
 * the file through getSharedPreferences, which yields null for a null context or a blank name. It
 * then hands that result to the nullable-receiver extensions at the bottom. Those extensions
 * absorb the null: writes are skipped without error and reads return the caller's default.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences

object GlossomAdsPreferencesUtil {
    @JvmStatic
    fun getDefaultSharedPreferences(context: Context?): SharedPreferences? {
        return getSharedPreferences(context, "GlossomAdsLibrary")
    }
    @JvmStatic
    fun getSharedPreferences(context: Context?, prefName: String): SharedPreferences? {
        // isNotBlank rejects empty and whitespace-only names, so getSharedPreferences(ctx, " ")
        // returns null and any read through it falls back to its default.
        return if (prefName.isNotBlank() && context != null) {
            // MODE_PRIVATE limits the file to the calling app.
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        }
        else {
            null
        }
    }

    @JvmStatic
    fun setString(context: Context?, prefName: String, key: String, value: String) {
        // This resolves to the member extension setString below, so a null context or a blank
        // prefName turns the write into a no-op.
        getSharedPreferences(context, prefName).setString(key, value)
    }
    @JvmStatic
    fun setInt(context: Context?, prefName: String, key: String, value: Int) {
        getSharedPreferences(context, prefName).setInt(key, value)
    }
    @JvmStatic
    fun setBoolean(context: Context?, prefName: String, key: String, value: Boolean) {
        getSharedPreferences(context, prefName).setBoolean(key, value)
    }
    @JvmStatic
    fun setFloat(context: Context?, prefName: String, key: String, value: Float) {
        getSharedPreferences(context, prefName).setFloat(key, value)
    }
    @JvmStatic
    fun setLong(context: Context?, prefName: String, key: String, value: Long) {
        getSharedPreferences(context, prefName).setLong(key, value)
    }

    @JvmStatic
    fun getString(context: Context?, prefName: String, key: String, defaultValue: String = ""): String {
        // With a null context this yields defaultValue, e.g. getString(null, "p", "k", "x")
        // returns "x".
        return getSharedPreferences(context, prefName).getString(key, defaultValue)
    }
    @JvmStatic
    fun getInt(context: Context?, prefName: String, key: String, defaultValue: Int = 0): Int {
        return getSharedPreferences(context, prefName).getInt(key, defaultValue)
    }
    @JvmStatic
    fun getBoolean(context: Context?, prefName: String, key: String, defaultValue: Boolean = false): Boolean {
        return getSharedPreferences(context, prefName).getBoolean(key, defaultValue)
    }
    @JvmStatic
    fun getFloat(context: Context?, prefName: String, key: String, defaultValue: Float = 0.0f): Float {
        return getSharedPreferences(context, prefName).getFloat(key, defaultValue)
    }
    @JvmStatic
    fun getLong(context: Context?, prefName: String, key: String, defaultValue: Long = 0L): Long {
        return getSharedPreferences(context, prefName).getLong(key, defaultValue)
    }

    @JvmStatic
    fun SharedPreferences?.setString(key: String, value: String) {
        // apply updates the in-memory values at once and writes to disk asynchronously without
        // reporting failure. Each setter opens its own editor, so two setter calls make two
        // separate commits.
        this?.edit()?.putString(key, value)?.apply()
    }
    @JvmStatic
    fun SharedPreferences?.setInt(key: String, value: Int) {
        this?.edit()?.putInt(key, value)?.apply()
    }
    @JvmStatic
    fun SharedPreferences?.setBoolean(key: String, value: Boolean) {
        this?.edit()?.putBoolean(key, value)?.apply()
    }
    @JvmStatic
    fun SharedPreferences?.setFloat(key: String, value: Float) {
        this?.edit()?.putFloat(key, value)?.apply()
    }
    @JvmStatic
    fun SharedPreferences?.setLong(key: String, value: Long) {
        this?.edit()?.putLong(key, value)?.apply()
    }

    @JvmStatic
    fun SharedPreferences?.getString(key: String, defaultValue: String = ""): String {
        var returnValue: String = defaultValue
        if (this != null) {
            // After the null check, this is smart-cast to non-null, so the call binds to the
            // platform member rather than this extension and does not recurse. A null from the
            // platform becomes "" rather than defaultValue.
            returnValue = this.getString(key, defaultValue) ?: ""
        }
        return returnValue
    }
    @JvmStatic
    fun SharedPreferences?.getInt(key: String, defaultValue: Int = 0): Int {
        // With a null receiver this returns defaultValue, as every getter here does.
        var returnValue: Int = defaultValue
        if (this != null) {
            // If key holds a value of another type, the platform getter throws ClassCastException.
            // The null check does not guard against that.
            returnValue = this.getInt(key, defaultValue)
        }
        return returnValue
    }
    @JvmStatic
    fun SharedPreferences?.getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        var returnValue: Boolean = defaultValue
        if (this != null) {
            returnValue = this.getBoolean(key, defaultValue)
        }
        return returnValue
    }
    @JvmStatic
    fun SharedPreferences?.getFloat(key: String, defaultValue: Float = 0.0f): Float {
        // A null receiver yields defaultValue.
        var returnValue: Float = defaultValue
        if (this != null) {
            returnValue = this.getFloat(key, returnValue)
        }
        return returnValue
    }
    @JvmStatic
    fun SharedPreferences?.getLong(key: String, defaultValue: Long = 0L): Long {
        var returnValue: Long = defaultValue
        if (this != null) {
            returnValue = this.getLong(key, defaultValue)
        }
        return returnValue
    }
}
