/*
 * Carries out an HTTP request built from a URL, a method, an optional parameter string, timeouts
 * and a body-compression setting, and fills a GlossomAdsResponse from a connection that has
 * already been opened. The constructors only store these values in inherited fields. task reads
 * the whole body as UTF-8 and then records the body, the status code and whether the status was
 * success.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

class GlossomAdsDataLoader: GlossomAdsLoader {

    constructor(listener: GlossomAdsLoader.OnLoaderFinishListener?, url: String?, method: HttpMethod,
                readTimeout: Int = 15000, connectionTimeout: Int = 15000,
                bodyCompression: Int = 0) : super() {
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    /**
     * Unlike the first constructor, this one stores a raw parameter string and clears mParams and
     * mJsonObject, so paramsString is the only one of the three left set.
     */
    constructor(listener: GlossomAdsLoader.OnLoaderFinishListener?, url: String?, method: HttpMethod,
                paramsString: String?,
                readTimeout: Int = 15000, connectionTimeout: Int = 15000,
                bodyCompression: Int = 0) : super() {
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mParamsString = paramsString
        mParams = null
        mJsonObject = null
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    override fun task(connection: HttpURLConnection?, response: GlossomAdsResponse?, paramString: String?) {
        var reader: BufferedReader? = null

        try {
            // When the connection is null, nothing is read and the response is left as it was.
            if (connection != null) {
                // Storing the new reader in reader lets the finally block close it even when
                // reading throws.
                val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream, GlossomAdsConfig.ENCODE_CHARSET)).also { reader = it }
                val sb = StringBuilder()

                while (true) {
                    // readLine strips line endings, so the lines are joined with no newlines: a
                    // body of "a\nb" is stored as "ab".
                    val line = bufferedReader.readLine() ?: break
                    sb.append(line)
                }

                // Because of ?., a null response skips storing the body and status code, but the
                // stream has still been read to its end.
                response?.data         = sb.toString()
                response?.responseCode = connection.responseCode

                // Only a status of exactly 200 sets isSuccess. A 201 or 204 leaves it at whatever
                // value it already had.
                if (response?.responseCode == HttpURLConnection.HTTP_OK) {
                    response.isSuccess = true
                }
            }
        } finally {
            // This runs whether reading succeeded or threw. There is no catch block, so any
            // exception raised while reading propagates to the caller after the reader is closed.
            GlossomAdsUtils.close(reader)
        }

    }

}
