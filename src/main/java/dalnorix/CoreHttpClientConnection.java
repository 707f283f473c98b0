/*
 * Runs one HTTP GET or POST at a time for a native caller and hands the results back through
 * WrapJNI callbacks. sendRequest builds and configures urlConnection on the calling thread and
 * writes any POST body. It then posts a task to the main looper, and that task starts
 * CoreHttpClientConnectionProc on the AsyncTask thread pool. The background task connects, reads
 * the status and headers, and delivers the body either whole or in pieces, or reports an error.
 * urlConnection acts as the busy flag: it stays non-null from sendRequest until onPostExecute
 * clears it, and sendRequest will not start while it is set.
 */
package dalnorix;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CoreHttpClientConnection {

	/**
	 * Connection of the request in flight. A non-null value also means busy. It is reset to null
	 * only by onPostExecute or by the failure path of sendRequest.
	 */
	public HttpURLConnection urlConnection = null;

	public static String ms_strDataPath = "";
	/**
	 * Last HTTP status seen. It is set to -1 before each attempt, so a failure before any response
	 * reports -1. It is static, so every instance reads and writes the same value.
	 */
	public static int ms_iHttpStatusCode;

	/**
	 * Request method codes accepted by sendRequest. Any other value leaves urlConnection null and
	 * ends in the error path.
	 */
	public final static byte HTTP_REQ_MTD_GET = 0;
	public final static byte HTTP_REQ_MTD_POST = 1;
	        
	//==========================================================================
	/**
	 * CoreHttpClientConnection
	 */
	public CoreHttpClientConnection(final long pNativePointer) {
		// 1.) Store pointer to parent native connection component
		nativePointer = pNativePointer;
	}

	/**
	 * Zeroes nativePointer so it no longer refers to the native parent. onPostExecute also zeroes
	 * it after each request.
	 */
	public void clearParentConnection() {
		// 1.) Clear pointer to parent native connection component
		nativePointer = 0;
	}

    //===========================================================================
    /**
     * ThroughX509TrustManager
     */
    public static class ThroughX509TrustManager implements X509TrustManager {
        /**
         * allowAllSsl records the last value passed to setAllowAllSSL, so repeated calls with the
         * same value do nothing. The two default fields hold the process-wide defaults, saved when
         * the setting is switched on and restored when it is switched off.
         */
        public static boolean allowAllSsl;
        public static HostnameVerifier defaultHostnameVerifier;
        public static SSLSocketFactory defaultSocketFactory;
        public static final X509Certificate[] noCertificates = new X509Certificate[0];
        public static TrustManager[] trustManagers;

        /**
         * With allow true, saves the current process-wide HttpsURLConnection defaults. It then
         * installs a verifier that forwards to the saved one, and a socket factory from a new TLS
         * context initialised with null key and trust managers, which makes SSLContext use its
         * default ones. With allow false, puts the saved defaults back.
         */
        public static void setAllowAllSSL(boolean allow) {
            if (allowAllSsl == allow) {
                // skip if no change
            }
            else if (allow) {
                defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Delegates to the verifier saved just above, so host names are checked as
                        // they were before the switch.
                        return defaultHostnameVerifier.verify(hostname, session);
                    }
                });

                SSLContext sslContext;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }
            else {
                HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            }
           // Recorded only after the switch completes, so the early return on a TLS context
           // failure leaves the flag unchanged.
           allowAllSsl = allow;
        }

        /**
         * Reports no accepted issuers. The two check methods below return without throwing for any
         * input.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return noCertificates;
        }

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
        }

        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
        }
    }

	//==========================================================================
	/**
	 * sendRequest
	 */
	public boolean sendRequest(final byte reqMethod, String urlPath, String szContent, String szRequestProperty, final int timeout, final boolean sslCheck) {

		// Called only so that a null szContent throws NullPointerException at once, before the
		// busy check or any global state changes.
		szContent.length(); // szContent must not be null

		// One request per instance: while a previous request's connection is still held, returns
		// false without touching it.
		if (urlConnection!=null) {
			return false; // Already running
		}

		// sslCheck false calls setAllowAllSSL(true), and true restores the saved defaults. Either
		// way this changes the defaults for every HttpsURLConnection in the process, not only this
		// one.
		ThroughX509TrustManager.setAllowAllSSL(sslCheck == false);

		ms_iHttpStatusCode = -1;

		try {
			// HTTP Basic Authentication
			Pattern pattern = Pattern.compile("http[s]?://([^:]+):([^@]+)@.+");
			Matcher matcher = pattern.matcher(urlPath);
			if (matcher.find()){
			    final String username = matcher.group(1);
			    final String password = matcher.group(2);
			    Authenticator.setDefault(new Authenticator() {
			        protected PasswordAuthentication getPasswordAuthentication() {
			            return new PasswordAuthentication(username, password.toCharArray());
			        }
			    });
			} else {
			    // Clears any Authenticator left by an earlier request, so its credentials are not
			    // offered for this URL.
			    Authenticator.setDefault(null);
			}

			URL url = null;
			urlConnection = null;
			
			if (reqMethod==HTTP_REQ_MTD_GET) {

				if (szContent.length()>0 ) {
					urlPath = urlPath.concat("?").concat(szContent);
				}

				url = new URL(urlPath);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				
			} else
			if (reqMethod==HTTP_REQ_MTD_POST) {
				
				url = new URL(urlPath);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
			}

			// The resulting NullPointerException is caught below and reported through cpHttpError
			// with status -1.
			urlConnection.getURL(); // fails for an unknown request method
			
			urlConnection.setDoInput(true);
			
			urlConnection.setUseCaches(false);
			
			// Asks the server to close the connection after the response, so it is not kept for
			// reuse.
			urlConnection.setRequestProperty("Connection", "close");

			// szRequestProperty holds header lines separated by \n, each in the form 'Name:
			// value'. A line without ': ' is skipped, and any text after a second ': ' is dropped,
			// so 'X-A: b: c' sets X-A to b.
			if (szRequestProperty!=null) {
				String[] propertyLins = szRequestProperty.split("\n");
				for(int iLin=0; iLin < propertyLins.length; iLin++) {
					String[] prop = propertyLins[iLin].split(": ");
					if (prop.length >= 2) {
						urlConnection.setRequestProperty(prop[0], prop[1]);
					}
				}
			}
			
			// The same timeout in milliseconds applies to connecting and to each read. For
			// HttpURLConnection, 0 means no timeout.
			urlConnection.setConnectTimeout(timeout); 
			urlConnection.setReadTimeout(timeout);
			
			if (reqMethod==HTTP_REQ_MTD_POST) {
				// Chunk length 0 selects the default chunk size, so the body length need not be
				// known in advance. Connecting and writing the body happen here on the calling
				// thread, before the background task starts.
				urlConnection.setDoOutput(true);
				urlConnection.setChunkedStreamingMode(0);
				
				urlConnection.connect();
				
				// PrintWriter encodes with the platform default charset. Closing it also closes
				// the request body stream.
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(szContent);
				out.close();
			}			
			
			// AsyncTask execution is started from the main looper rather than directly, because
			// AsyncTask is meant to be started on the UI thread. sendRequest returns true before
			// any response is read.
			Handler mainThreadHandler = new Handler(Looper.getMainLooper());
			mainThreadHandler.post(new Runnable() {
		        public void run() {
					new CoreHttpClientConnectionProc().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        }
	        });

		} catch (Exception e) {
			e.printStackTrace();

			// On failure, fetches the status code if possible and drops the connection. It then
			// passes the status and error -1 to the native side and clears urlConnection so a new
			// request can start.
			if (urlConnection!=null) {
				try {
					ms_iHttpStatusCode = urlConnection.getResponseCode();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				urlConnection.disconnect();
			}
			
			WrapJNI.setHttpStatusCode(ms_iHttpStatusCode);
			WrapJNI.cpHttpError(-1);

			urlConnection = null;
			return false;
			
		}
		
		return true;
	}
	        
	//==========================================================================
	/**
	 * CoreHttpClientConnectionProc
	 */
	public class CoreHttpClientConnectionProc extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on a pool thread. connect is a no-op if the POST path already connected. It records
		 * the status, flattens the headers into one string, then reads the body and delivers it.
		 */
		@Override
		public final Void doInBackground(final Void... params) {

			if (urlConnection!=null) {

		        BufferedInputStream bis = null;
		        ByteArrayOutputStream baos = null;

				try {

					// Reset so a failure before getResponseCode returns is reported as -1.
					ms_iHttpStatusCode = -1;
					urlConnection.connect();
					ms_iHttpStatusCode = urlConnection.getResponseCode();

					// setup Header
					String szHeader = "";
					Map<String, List<String>> hdrMap = urlConnection.getHeaderFields();
					int iContentLen = 0;
					
					// Each header becomes 'Name: v1, v2', taken from the value list's toString
					// with its brackets stripped, and lines are joined by \n. For example,
					// [text/html] becomes text/html. HttpURLConnection also maps the status line
					// under a null key, which appears as 'null: ...'.
					for (Object key : hdrMap.keySet()) {	
						if (szHeader != "") szHeader += "\n";
						String szVal = hdrMap.get(key).toString();
						int iValLen = szVal.length();
						if (iValLen>0 && szVal.charAt(0)=='[' && szVal.charAt(iValLen-1)==']') {
							szVal = szVal.substring(1, iValLen-1);								
						}
						szHeader += key + ": " + szVal;
						// Content-Length is matched with exact case only. If it is absent,
						// iContentLen stays 0 and the body is read in one piece. A non-numeric
						// value throws and ends in the general error path.
						if ((""+key).equals("Content-Length")) {
							iContentLen = Integer.valueOf(szVal);
						}
					}

					// Bodies declared smaller than 1048576 bytes are read whole into memory.
					// Larger ones are passed on in pieces of about that size.
					final int MAX_CONTENT_SIZE = 1024 * 1024;
					final int BUFFER_SIZE = 32768;
					
					if (iContentLen<MAX_CONTENT_SIZE) {
						
						// small data is delivered at once
						bis = new BufferedInputStream(urlConnection.getInputStream(), BUFFER_SIZE);
						baos = new ByteArrayOutputStream();

						final byte buffer[] = new byte[BUFFER_SIZE];
						int len;

						// Reads in 32768-byte steps until the stream ends, then hands the whole
						// body to cpHttpResponse in one call.
						while ( (len = bis.read(buffer, 0, buffer.length)) > 0) {
							baos.write(buffer, 0, len);
						}

						WrapJNI.setHttpStatusCode(ms_iHttpStatusCode);
						WrapJNI.cpHttpResponse(baos.toByteArray());
						
					} else {

						// large data is delivered in parts of at most MAX_CONTENT_SIZE
						bis = new BufferedInputStream(urlConnection.getInputStream(), BUFFER_SIZE);

						final byte buffer[] = new byte[BUFFER_SIZE];
						int len;
						
						int iBeginRecv = 0;
						// Each outer pass fills a new buffer until at least 1048576 bytes are
						// collected or the stream ends, then sends it with the declared total
						// length. The size check runs after each read, so a piece can exceed 1 MiB
						// by less than one buffer. The loop stops once the declared length is
						// reached or a pass reads nothing.
						while ( iBeginRecv<iContentLen ) {								
							
							int iPartLen = 0;
							baos = new ByteArrayOutputStream();
							
							while ( (len = bis.read(buffer, 0, buffer.length)) > 0) {
								baos.write(buffer, 0, len);
								iPartLen += len;
								iBeginRecv += len;
								if (iPartLen>=MAX_CONTENT_SIZE) {
									break;
								}
							}
							
							if (iPartLen>0) {
								WrapJNI.setHttpStatusCode(ms_iHttpStatusCode);
								WrapJNI.cpHttpResponseSep(baos.toByteArray(), iContentLen);
							} else {
								break; // stream ended before Content-Length was reached
							}
							
						}
					}
					
				} catch (SocketTimeoutException e) {
					
					e.printStackTrace();
					// A timeout is reported as status 202 (HTTP_ACCEPTED) followed by error -1, so
					// the native side sees 202 rather than -1 or a server code.
					ms_iHttpStatusCode = HttpURLConnection.HTTP_ACCEPTED;
					WrapJNI.setHttpStatusCode(ms_iHttpStatusCode);
					WrapJNI.cpHttpError(-1);
				}
				catch (Exception e) {
					
					e.printStackTrace();
					
					if (urlConnection!=null) {
						try {
							// Tries for a status code even after a failure, for example when the
							// body read fails after the response arrived. If that also fails, the
							// earlier value stays.
							ms_iHttpStatusCode = urlConnection.getResponseCode();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					WrapJNI.setHttpStatusCode(ms_iHttpStatusCode);
					WrapJNI.cpHttpError(-1);
					
				}
				finally {
				    // Streams are closed and the connection is disconnected on every path.
				    // urlConnection itself stays set until onPostExecute clears it on the main
				    // thread.
				    try {
				    	if (baos!=null) baos.close();
				    	if (bis!=null) bis.close();
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				    
				    urlConnection.disconnect();
				}
			}

			return null;
		}

		@Override
		public final void onPostExecute(final Void result) {

			// Runs on the main thread after each request. Zeroing nativePointer detaches the
			// native parent, and clearing urlConnection allows the next sendRequest.
			if (nativePointer!=0) {
				nativePointer = 0;
			}
			
			urlConnection = null;
		}
	}
	
	/**
	 * Address of the native parent object, 0 when detached. It is set by the constructor and
	 * cleared by clearParentConnection and onPostExecute.
	 */
	public long nativePointer;
	
}
