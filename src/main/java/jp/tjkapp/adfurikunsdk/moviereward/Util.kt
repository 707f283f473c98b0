/*
 * Stateless helper functions live in a companion object, most marked @JvmStatic so Java can call
 * them as Util.method(); the others must be reached through Util.Companion from Java. They cover
 * regex matching, date and epoch values as Int, network checks, byte-limited string truncation,
 * dp/px conversion, ordering ad entries by weight, language codes, opening URLs, aspect-ratio
 * sizing for native ads and the movie player, and display size. The only shared state is the two
 * constant ratios used by the native-ad sizing functions, and no call order is required.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class Util {
    companion object {
        /**
         * Kept as Float division, so 16/9 is about 1.778 and 9/16 is exactly 0.5625; the native-ad
         * sizing functions compare and scale against these.
         */
        private const val RatioOf16_9 = 16.0f / 9.0f
        private const val RatioOf9_16 = 9.0f / 16.0f

        @JvmStatic
        fun isValidText(text: String, pattern: String): Boolean {
            // matches() requires the whole text to fit the pattern, not just a substring. The
            // pattern is recompiled on every call, and a malformed pattern throws
            // PatternSyntaxException to the caller.
            return Pattern.compile(pattern).matcher(text).matches()
        }

        @JvmStatic
        fun getFrequencyDate(): Int {
            var intDate = 0
            // The yyyyMMdd string is eight digits, so it fits in an Int and compares numerically
            // in date order. Any formatting or parsing failure yields 0.
            try {
                val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                val dateString = sdf.format(Date())
                intDate = dateString.toInt()
            } catch (e: Exception) {
                intDate = 0
            }

            return intDate
        }

        @JvmStatic
        fun isConnected(connectivityManager: ConnectivityManager?): Boolean {
            if (connectivityManager != null) {
                // On Q and later, only Wi-Fi, cellular or VPN transports count as connected, so
                // other transports such as Ethernet return false. Older versions rely on
                // NetworkInfo.isConnected instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val nw = connectivityManager.activeNetwork
                    val actNw = connectivityManager.getNetworkCapabilities(nw)
                    if (actNw != null) {
                        return (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    }
                } else {
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    if (activeNetwork != null) {
                        return activeNetwork.isConnected
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun cutMaxStringFromBytesSize(target: String, charset: Charset, maxByteSize: Int): String {
            var result = ""
            // Decoding a byte prefix can split a multibyte character into a replacement character.
            // The loop walks back from the end until cut and target agree at the same index.
            // Example: UTF-8 "あい" is 6 bytes, and with maxByteSize 4 the cut is "あ" plus a
            // replacement character; index 1 differs, index 0 matches, and the result is "あ". If
            // no index matches, the result is empty.
            val allData = target.toByteArray(charset)
            if (allData.size > maxByteSize) {
                val cut = String(allData, 0, maxByteSize, charset)
                val cutLength = Math.min(target.length, cut.length)

                // targetの文字と、cutの文字を比較して文字化けが発生していないか判定
                var i = cutLength - 1
                while (i >= 0) {
                    if (cut[i] == target[i]) {
                        break
                    }
                    --i;
                }

                if (i >= 0) {
                    result = cut.substring(0, i + 1)
                }
            } else {
                result = target
            }

            return result
        }

        @JvmStatic
        fun convertDpToPx(context: Context?, dp: Int): Int {
            // A null context, resources or displayMetrics gives 0. The product is truncated toward
            // zero, so 10 dp at density 2.75 becomes 27 px.
            val density = context?.resources?.displayMetrics?.density ?: return 0
            return (dp * density).toInt()
        }

        @JvmStatic
        fun convertPxToDp(context: Context, px: Int): Int {
            val density : Float = context.getResources().displayMetrics.density
            // Adding 0.5 before toInt rounds instead of truncating, so 100 px at density 2.75
            // (36.36) becomes 36 dp.
            return (px / density + 0.5).toInt()
        }

        @JvmStatic
        fun createViewHolder(context: Context?, width: Int, height: Int): AdfurikunViewHolder {
            val defaultWidth = 480
            val defaultHeight = 270
            var width = width
            var height = height

            // With a context, each non-positive dimension is replaced independently by 160 or 90
            // dp converted to pixels. Without a context, the passed sizes are ignored and 480x270
            // is used.
            if (context != null) {
                width = if (width > 0) width else GlossomAdsUtils.convertDpToPixel(context, 160).toInt()
                height = if (height > 0) height else GlossomAdsUtils.convertDpToPixel(context, 90).toInt()
            } else {
                width = defaultWidth
                height = defaultHeight
            }

            return AdfurikunViewHolder(width, height)
        }

        @JvmStatic
        fun isExistLibrary(className: String?): Boolean {
            // A null or empty name counts as present. Only ClassNotFoundException yields false,
            // and Class.forName also initializes the class when it is found.
            if (className != null && className.isNotEmpty()) {
                try {
                    Class.forName(className)
                } catch(e: ClassNotFoundException) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun getUNIXTime(): Int {
            // Seconds since the epoch, narrowed from Long with toInt().
            return (System.currentTimeMillis() / 1000L).toInt()
        }

        @JvmStatic
        fun getBundle(context: Context): Bundle? {
            // Reads the app's manifest meta-data. Any exception, including NameNotFoundException,
            // gives null, and metaData itself is null when the manifest declares none.
            return try {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                ).metaData
            } catch (e: Exception) {
                null
            }
        }

        @JvmStatic
        fun convertSameAdNetworkWeight(targetList: List<AdInfoDetail>): ArrayList<AdInfoDetail> {
            val weightList: ArrayList<AdInfoDetail> = ArrayList()

            try {
                if (targetList.size > 0) {
                    // sortedWith is stable, so entries with equal weight keep their input order.
                    // The result is a new list, and empty input or any exception during sorting
                    // leaves it empty.
                    weightList.addAll(targetList.sortedWith(compareByDescending { it.weight }))
                }
            } catch(e: Exception) {
            }

            return weightList
        }

        @JvmStatic
        val countryCodeFromRegion: String
            get() {
                // An explicit region overrides the device locale; any other region value falls
                // back to currentCountryCode.
                return when(AdfurikunMovieOptions.getRegion()){
                    AdfurikunSdk.Region.JAPAN -> "ja"
                    AdfurikunSdk.Region.FOREIGN -> "en"
                    else -> currentCountryCode
                }
            }

        @JvmStatic
        val currentCountryCode: String
            get() {
                val sysLocaleLanguage = Locale.getDefault().language

                // Only a device language of "ja" maps to "ja"; every other language, whatever it
                // is, yields "en".
                return if ("ja" == sysLocaleLanguage) {
                    "ja"
                } else {
                    "en"
                }
            }

        @JvmStatic
        fun openExternalBrowser(url: String): Boolean {
            return openExternalBrowser(Uri.parse(url))
        }

        @JvmStatic
        fun openExternalBrowser(uri: Uri?): Boolean {
            if (uri != null) {
                val urlIntent = Intent(Intent.ACTION_VIEW)
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an Activity.
                urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                urlIntent.data = uri

                try {
                    val context = AdfurikunSdk.getAppContext()
                    context?.startActivity(urlIntent)
                } catch (e: ActivityNotFoundException) {
                    // Only ActivityNotFoundException returns false; otherwise the result is true,
                    // including when getAppContext() returns null and nothing is started.
                    LogUtil.debug_e("adfurikun", e.message.toString())
                    return false
                }
                return true
            } else {
                return false
            }
        }

        @JvmStatic
        fun getNativeAdRatioFromRelative(width: Int, height: Int): Float {
            if(width > 0 && height > 0) {
                // The result is the aspect ratio relative to 16:9, so 1920x1080 gives 1.0 and
                // 1080x1080 gives 0.5625. A non-positive side gives 1.0.
                return width.toFloat() / height.toFloat() / RatioOf16_9
            } else {
                return 1.0f
            }
        }

        @JvmStatic
        fun convertNativeAdSize16_9(oriWidth: Int, oriHeight: Int): IntArray {
            val width: Int
            val height: Int
            val fOriWidth = oriWidth.toFloat()
            val fOriHeight = oriHeight.toFloat()
            val oriRatio = fOriWidth / fOriHeight
            // Wider than 16:9 keeps the height and sets width to height × 16/9, so 2000x900
            // becomes 1600x900. Otherwise it keeps the width and sets height to width × 9/16, so
            // 1600x1200 becomes about 1600x900 before truncation.
            if(oriRatio > RatioOf16_9){
                // 大きいのは横幅 縦合わせに変換
                width = (fOriWidth / oriRatio * RatioOf16_9).toInt()
                height = oriHeight
            } else {
                // 大きいのは縦幅 横合わせに変換
                width = oriWidth
                height = (fOriHeight / RatioOf16_9 * oriRatio).toInt()
            }
            return intArrayOf(width, height)
        }

        @JvmStatic
        fun convertNativeAdSize9_16(oriWidth: Int, oriHeight: Int): IntArray {
            val width: Int
            val height: Int
            val fOriWidth = oriWidth.toFloat()
            val fOriHeight = oriHeight.toFloat()
            val oriRatio = fOriWidth / fOriHeight
            // Wider than 9:16 keeps the height and sets width to height × 9/16, so 1080x1080
            // becomes 607x1080. Otherwise it keeps the width and sets height to width × 16/9, so
            // 900x2000 becomes 900x1600.
            if(oriRatio > RatioOf9_16){
                // 大きいのは横幅 縦合わせに変換
                width = (fOriHeight * RatioOf9_16).toInt()
                height = oriHeight
            } else {
                // 大きいのは縦幅 横合わせに変換
                width = oriWidth
                height = (fOriWidth / RatioOf9_16).toInt()
            }
            return intArrayOf(width, height)
        }

        @JvmStatic
        val isAdMobHighVersion: Boolean
            get() {
                // Missing PublisherAdView is read as a newer AdMob, which also makes this true
                // when AdMob is not present at all.
                return try {
                    Class.forName("com.google.android.gms.ads.doubleclick.PublisherAdView")
                    false
                } catch(e: ClassNotFoundException) {
                    true
                }
            }

        fun convertMoviePlayerSizeByScreen(displayWidth: Int, displayHeight: Int, movieWidth: Int, movieHeight: Int): Point {
            val resultSize = Point()
            val screenWidth = displayWidth.toFloat()
            val screenHeight = displayHeight.toFloat()
            val movieWidthF = movieWidth.toFloat()
            val movieHeightF = movieHeight.toFloat()
            val screenWidthRate = screenWidth / movieWidthF
            val screenHeightRate = screenHeight / movieHeightF
            val playerAspectRatioF = screenWidth / screenHeight
            val movieAspectRatioF = movieWidthF / movieHeightF
            // The movie is scaled to fit the screen while keeping its aspect ratio. For a
            // 2400x1080 screen and a 1280x720 movie, both tests hold, so it scales by the height
            // rate 1.5 to 1920x1080. For a 1920x1080 screen, the ratios are equal, so it scales by
            // the width rate 1.5 to 1920x1080.
            if ((playerAspectRatioF > movieAspectRatioF) && (screenWidthRate > screenHeightRate)) {
                // 横に開くときに横に広げると縦にはみ出す
                resultSize.set(
                    (movieWidthF * screenHeightRate).toInt(),
                    (movieHeightF * screenHeightRate).toInt()
                )
            } else {
                // 縦に開くときに縦に広げると横にはみ出す
                resultSize.set(
                    (movieWidthF * screenWidthRate).toInt(),
                    (movieHeightF * screenWidthRate).toInt()
                )
            }
            return resultSize
        }

        fun screenWidthSize(activity: Activity): Int {
            return getDisplaySize(activity).x
        }

        fun getDisplaySize(context: Context?) : Point{
            val size = Point()
            if (context != null) {
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // On R and later, navigation-bar and cutout insets are subtracted even when
                // hidden, because they are taken ignoring visibility. Older versions use
                // getRealSize, which includes the system bars. A null context gives (0, 0).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowMetrics = windowManager.currentWindowMetrics
                    val windowInsets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
                    )

                    // Calculate the total horizontal and vertical insets.
                    val insetsWidth = windowInsets.right + windowInsets.left
                    val insetsHeight = windowInsets.top + windowInsets.bottom

                    val windowBounds = windowMetrics.bounds
                    val deviceDisplayWidth = windowBounds.width() - insetsWidth
                    val deviceDisplayHeight = windowBounds.height() - insetsHeight
                    size.set(deviceDisplayWidth, deviceDisplayHeight)
                }
                else{
                    val display = windowManager.defaultDisplay
                    display.getRealSize(size)
                }
            }
            return size
        }

        @SuppressLint("MissingPermission")
        @JvmStatic
        fun getConnectionState(connectivityManager: ConnectivityManager?): Int {
            // 0 means cellular and 1 means otherwise. On M and later, no capabilities gives 1,
            // while before M only Wi-Fi gives 1, so having no network returns 0.
            if (connectivityManager == null) {
                return 1
            }

            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nwk = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (nwk != null) {
                    if (nwk.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        0
                    } else {
                        1
                    }
                } else {
                    1
                }
            } else {
                val activeNetwork = connectivityManager.activeNetworkInfo
                if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                    1
                } else {
                    0
                }
            }
        }

        fun convertJSONBooleanToInt(json: Any, falseValue: Int, trueValue: Int, defaultValue: Int) : Int {
            try {
                // An Int is returned unchanged even if it matches neither value. A numeric String
                // equal to trueValue gives trueValue, and any other number gives falseValue; with
                // false 0 and true 1, "1" gives 1 and "2" gives 0.
                if(json is Int){
                    return json
                } else if(json is String){
                    return if(json.toInt() == trueValue){
                        trueValue
                    } else {
                        falseValue
                    }
                } else if (json is Boolean){
                    return if(json == false){
                        falseValue
                    } else {
                        trueValue
                    }
                }
            } catch (e: Exception) {

            }
            // Reached for non-numeric strings such as "yes" (via the caught exception) and for any
            // unhandled type.
            return defaultValue
        }
    }
}
