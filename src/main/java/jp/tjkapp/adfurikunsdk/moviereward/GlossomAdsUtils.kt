/*
 * Stateless helpers for the ad SDK: URL and Base64 string conversion, flat JSON from a map, a
 * connectivity check, stack-trace capture, hex and SHA-1 digests, dp-to-pixel conversion, Bitmap
 * decoding, screen metrics and quiet stream closing. The methods share no state and can be called
 * in any order. Many of them absorb failures and hand back a neutral value (empty string, false,
 * empty metrics) instead of throwing, so callers should test for those values rather than rely on
 * exceptions.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

object GlossomAdsUtils {
    @JvmStatic
    fun close(`is`: InputStream?) {
        `is`?.let {
            try {
                `is`.close()
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun decode(value: String?): String {
        // Null, empty and whitespace-only input all return "" without decoding.
        if (value == null || value.isBlank()) {
            return ""
        }
        try {
            // Form decoding turns "+" into a space and reads %XX escapes as UTF-8 bytes. Only
            // UnsupportedEncodingException is caught, so an IllegalArgumentException from a
            // malformed escape reaches the caller.
            return URLDecoder.decode(value, "UTF-8")
        } catch (ignored: UnsupportedEncodingException) {
        }
        return ""
    }

    @JvmStatic
    fun decode64(value: String?): String {
        if (value == null || value.isBlank()) {
            return ""
        }
        try {
            // NO_WRAP decoding; any failure, such as invalid Base64, falls through to the ""
            // below.
            return Base64.decode(value, Base64.NO_WRAP).toString(Charsets.UTF_8)
        } catch (ignored: Exception) {
        }
        return ""
    }

    @JvmStatic
    fun encode(value: String?): String {
        if (value == null || value.isBlank()) {
            return ""
        }
        try {
            // Form encoding, so for example "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8")
        } catch (ignored: UnsupportedEncodingException) {
        }
        return ""
    }

    @JvmStatic
    fun getJsonString(params: HashMap<String, String>?): String {
        if (params == null || params.isEmpty()) {
            return ""
        }
        // Stays "" if building the JSON throws, so a failure looks the same as an empty map.
        var output = ""
        try {
            val jsonObj = JSONObject()
            // Key order in the output follows HashMap iteration, not insertion order.
            for (key in params.keys) {
                jsonObj.put(key, params[key])
            }
            output = jsonObj.toString()
        } catch (e: java.lang.Exception) {
            LogUtil.detail_e("adfurikun", "*****error is ${e.message}")
        }

        return output

    }

    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        if (context != null) {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // On API 29 and later, the capabilities of the active network are checked. A null
            // network or null capabilities falls through to false at the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val network = cm.activeNetwork
                network?.let {
                    val networkCaps = cm.getNetworkCapabilities(network)
                    if (networkCaps != null) {
                        // Only Wi-Fi, cellular and VPN transports count as connected; any other
                        // transport returns false.
                        return (networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                // Before API 29, the deprecated NetworkInfo state is used, and no active network
                // means false.
                return info?.isConnected ?: false
            }
        }
        return false
    }

    @JvmStatic
    fun printStackTrace(e: Exception): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        // Flush before reading the StringWriter so all buffered trace text is in the string.
        pw.flush()

        val ret = sw.toString()
        pw.close()
        return ret
    }


    /**
     * Each byte becomes two lowercase hex chars, high nibble first, so 20 bytes give 40 chars.
     */
    fun bytesToHex(bytes: ByteArray): String {
        val HEX_ARRAY = "0123456789abcdef".toCharArray()
        val hexChars = StringBuilder()
        for (j in bytes.indices) {
            // Masking with 0xFF stops sign extension for negative bytes: byte -1 becomes 255,
            // which gives "ff", while 0x0A gives "0a".
            val v = bytes[j].toInt() and 0xFF
            var c = (v ushr 4) and 0xF
            // Nibbles 0-9 are built from '0' + c; nibbles 10-15 are looked up in HEX_ARRAY.
            if (c < 10) {
                hexChars.append('0' + c)
            } else {
                hexChars.append(HEX_ARRAY[c])
            }
            c = (bytes[j].toInt() and 0xF)
            if (c < 10) {
                hexChars.append('0' + c)
            } else {
                hexChars.append(HEX_ARRAY[c])
            }
        }
        return hexChars.toString()
    }

    /**
     * convert dip to pixel
     * return pixel
     */
    fun convertDpToPixel(context: Context, dp: Int): Float {
        val res = context.resources
        val metrics = res.displayMetrics
        // Unrounded result, for example 16 dp at density 2.0 gives 32.0f.
        return dp * metrics.density
    }

    /**
     * Hashes the UTF-8 bytes with SHA-1 and returns the 40-char lowercase hex digest, or "" when
     * the algorithm or charset is unavailable.
     */
    fun convertToSHA1(text: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            val bytes = text.toByteArray(Charset.forName("UTF-8"))
            digest.update(bytes, 0, bytes.size)
            val sha1hash = digest.digest()
            return bytesToHex(sha1hash)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * return Bitmap for input Base64 string
     *
     * @param base64 : Base64 image string
     * @return Bitmap
     */
    fun decodeBase64(base64: String?): Bitmap? {
        if (base64 == null || base64.isBlank()) {
            return null
        }
        val byteArray =
            Base64.decode(base64, Base64.DEFAULT)
        val opts =
            BitmapFactory.Options()
        // Asks for a mutable Bitmap so the caller can draw on it. decodeByteArray returns null
        // when the bytes are not a decodable image.
        opts.inMutable = true

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, opts)
    }

    /**
     * return DisplayMetrics for contained screen size,
     * or an empty DisplayMetrics when context is null or on error
     *
     * @param context : Context (nullable)
     * @return DisplayMetrics
     */
    fun getScreenSize(context: Context?): DisplayMetrics {
        // Fallback for a null context or a failure: a fresh DisplayMetrics with default values.
        val screenMetrics = DisplayMetrics()
        try {
            if (context != null) {
                return context.resources.displayMetrics
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return screenMetrics
    }

    fun isEmptyCollection(coll: Collection<*>?): Boolean {
        return coll == null || coll.isEmpty()
    }

    @JvmStatic
    fun close(os: OutputStream?) {
        os?.let {
            try {
                os.close()
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(fos: FileOutputStream?) {
        fos?.let {
            try {
                fos.close()
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun close(reader: Reader?) {
        reader?.let {
            try {
                reader.close()
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

}
