/*
 * Holds the library's compile-time constants: the OS name, the SharedPreferences file name and its
 * key names, HTTP method strings, the key names used in event and statistics payloads, event retry
 * limits, the text charset and the IDFA retry interval. Because each is a const val in an object,
 * its value is copied into every place that uses it, so changing one takes effect only after the
 * code that uses it is recompiled.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object GlossomAdsConfig {
    const val OS_NAME              = "Android"

    const val PREF_NAME            = "GlossomAdsLibrary" // ライブラリ内でのSharedPreferences名

    // HTTP
    const val HTTP_METHOD_GET = "GET"
    /**
     * These match the standard HTTP method names, so they can be passed as they are to
     * HttpURLConnection.setRequestMethod.
     */
    const val HTTP_METHOD_POST = "POST"
    const val HTTP_METHOD_PUT = "PUT"
    const val HTTP_METHOD_DELETE = "DELETE"

    // Prefferences
    const val PREFKEY_IDFA = "idfa"
    /**
     * Each key is a plain string inside the shared preferences file, so renaming one leaves any
     * value already stored under the old name unreachable.
     */
    const val PREFKEY_IDFA_LIMIT_TRACKING = "idfa_limit"
    const val PREFKEY_IDFA_UPDATE_TIME = "idfa_time"

    const val PREFKEY_EVENT_IS_TIMEOUT = "is_timeout"
    const val PREFKEY_EVENT_RETRY = "eventRetry"

    const val PREFKEY_USERAGENT           = "userAgent"
    const val PREFKEY_EVENT_RESPONSE_CODE = "response_code"

    // Event
    const val EVENT_MAX_RETRY_COUNT      = 5
    /**
     * Neither limit states a unit in its name; the default retry sleep is the bare number 30.
     */
    const val EVENT_DEFAULT_RETRY_SLEEP  = 30

    const val EVENT_KEY_EVENT_SEND_TIME = "event_send_time"

    const val EVENT_KEY_SDK_TIME = "sdk_time"
    const val EVENT_KEY_SDK_TIME_MS = "sdk_time_ms"

    const val EVENT_KEY_EVENT = "event"
    const val EVENT_KEY_ID = "id"
    const val EVENT_KEY_TYPE = "type"
    const val EVENT_KEY_VALUE = "value"
    const val EVENT_KEY_EXT = "ext"

    const val EVENT_KEY_INFORMATION = "information"
    const val EVENT_KEY_INFORMATION_TYPE = "information_type"
    const val EVENT_VALUE_INFO    = "info"

    const val EVENT_KEY_STATISTICS = "statistics"
    const val EVENT_KEY_KEY = "key"

    const val EVENT_KEY_LAST_EVENT_TYPE = "last_event_type"
    const val EVENT_KEY_LAST_EVENT_ID = "last_event_id"
    const val EVENT_KEY_LAST_FAILED_EVENT_TYPE = "last_failed_event_type"
    const val EVENT_KEY_LAST_FAILED_EVENT_ID = "last_failed_event_id"
    const val EVENT_KEY_LAST_ERROR_REASON = "last_error_reason"
    const val EVENT_KEY_RETRY_COUNT = "retry_count"
    const val EVENT_KEY_QUEUING_EVENT_COUNT = "queuing_event_count"
    const val EVENT_KEY_RESEND_EVENT_COUNT = "resend_event_count"
    const val EVENT_KEY_FAILED_EVENT_COUNT = "failed_event_count"
    const val EVENT_KEY_LAST_LATENCY = "last_latency"
    const val EVENT_KEY_RESEND_INTERVAL = "resend_interval"
    const val EVENT_KEY_FAILED_TIME = "failed_time"
    const val EVENT_KEY_RUNTIME = "runtime"
    const val EVENT_KEY_STATUS = "status"
    const val EVENT_KEY_INCREMENT_COUNT = "increment_count"

    // 文字コード
    const val ENCODE_CHARSET              = "UTF-8"

    /**
     * The product evaluates to the Int 60000.
     */
    const val IDFA_RETRY_INTERVAL         = (60*1000) // 1分
}
