/*
 * Runs one HTTP request per fetch on a background thread and streams the response either to a
 * native peer, chosen when the pointer is nonzero, or to a Java delegate. The URL, method and
 * receiver are set at construction, and appendParameter or setBody must be called before fetch,
 * because the worker reads them when it writes the request. On a TLS handshake failure the worker
 * sets a process-wide flag and retries at most once with an SSL context built from a certificate
 * embedded in the code. After that, every HTTPS fetch from any instance uses that context. Headers
 * are reported before the first data chunk, each chunk follows, and a close notice is posted to
 * the main thread once the attempts end.
 */
package com.pelvelio.istudiezpro.bridge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

public class UrlConnectionBridge {

    /**
     * onConnectionGotHeader and onConnectionGotData run on the worker thread, while
     * onConnectionClosed runs on the main thread.
     */
    public interface IConnectionDelegate{
        void onConnectionGotData(UrlConnectionBridge connection, String data);
        void onConnectionClosed(UrlConnectionBridge connection);
        void onConnectionGotHeader(UrlConnectionBridge connection, int statusCode, Map<String,List<String>> fields);
    };

    /**
     * Used only to post the close notice onto the main looper.
     */
    static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Lock held while the shared SSL context is lazily built and applied.
     */
    static String sMutex = "123";
    /**
     * When true, the URL, the whole decoded response and any errors are logged under the tag
     * "HTTP".
     */
    static boolean sDoLog = true;

    String mUrlStr;
    /**
     * The int constructor keeps this default for codes outside 0 to 3.
     */
    String mMethod = "GET";
    IConnectionDelegate mDelegate;

    /**
     * Assigned by the worker for each attempt and cleared in its finally block and by terminate,
     * which may run on another thread.
     */
    HttpURLConnection mConnection;
    /**
     * Gathers form parameters, which are sent as the body only when no raw body is set.
     */
    Uri.Builder mParamsBuilder;
    byte[] mBody;
    /**
     * Set once an attempt on this instance has gone through the custom-context path, which blocks
     * any further retry.
     */
    boolean mHasCustomCA = false;

    /**
     * A nonzero value routes all callbacks to native code instead of the delegate.
     */
    long mNativePtr;

    public UrlConnectionBridge(String urlStr, String method, IConnectionDelegate delegate) {
        mUrlStr = urlStr;
        mMethod = method;
        mDelegate = delegate;
    }

    /**
     * Maps 0 to GET, 1 to POST, 2 to PUT and 3 to DELETE. The delegate stays null here, so a zero
     * pointer means nobody is notified.
     */
    public UrlConnectionBridge(String urlStr, int method, long nativePtr) {
        mUrlStr = urlStr;
        mNativePtr = nativePtr;
        switch(method) {
            case 0: mMethod = "GET"; break;
            case 1: mMethod = "POST"; break;
            case 2: mMethod = "PUT"; break;
            case 3: mMethod = "DELETE"; break;
            default: break;
        }
    }

    /**
     * Built once on first use and shared by every instance. It stays null if building it fails.
     */
    static SSLContext sSSLContext;
    /**
     * Becomes true after the first handshake failure in any instance, and nothing shown resets it.
     */
    static Boolean sOverrideCA = false;

    /**
     * Under the lock, parses the embedded PEM text into an X.509 certificate, stores it in an
     * empty key store and builds a TLS context whose trust managers trust only that certificate.
     * If any step throws, the trace is printed and the context stays null, so the next call tries
     * again and this connection keeps its default socket factory.
     */
    void tweakConnection(HttpsURLConnection conn) {
        synchronized (sMutex) {
            if (sSSLContext == null) {
                try {

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    byte[] certBytes = ("-----BEGIN CERTIFICATE-----\n" +
                    "MIIFWjCCBEKgAwIBAgIQcxp+QXCJCKZXtwFKgk1bqDANBgkqhkiG9w0BAQsFADCB\n" +
                    "kDELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G\n" +
                    "A1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxNjA0BgNV\n" +
                    "BAMTLUNPTU9ETyBSU0EgRG9tYWluIFZhbGlkYXRpb24gU2VjdXJlIFNlcnZlciBD\n" +
                    "QTAeFw0xNjA5MjYwMDAwMDBaFw0xNzA5MjcyMzU5NTlaMF4xITAfBgNVBAsTGERv\n" +
                    "bWFpbiBDb250cm9sIFZhbGlkYXRlZDEdMBsGA1UECxMUUG9zaXRpdmVTU0wgV2ls\n" +
                    "ZGNhcmQxGjAYBgNVBAMMESouaXN0dWRlbnRhcHAuY29tMIIBIjANBgkqhkiG9w0B\n" +
                    "AQEFAAOCAQ8AMIIBCgKCAQEAwrezy06S+GjtwWBWMbBA7xT2Xn9GW50sORGc8Ys0\n" +
                    "qjE/rmpr6jZpdhQbQUunveYtnXWRvOYq/oUXZPZJh4tJGtNKKbezic8OvDJF0kQx\n" +
                    "xxOR8wkgTxPumuxs8dz8Xd3V832x2aO+g042/11SYVEHGxY0X0K7o+n/JBPh33QK\n" +
                    "vURpSvkv9Lc0xxcGbIGRdQRxcOtj7A24w4VQxC3jp4w2OTG00swPBpg6Ewh0OInl\n" +
                    "dKv68LL1cWFljDpQ9Px7bcMWKg/JNjO1rm4qt7JxHHmMmSi2JKsD1m/dXyPZejI8\n" +
                    "ON+vR1gytFmmCscYDVOd9awWcbqIRwoO8G4we6oKcRngGQIDAQABo4IB3zCCAdsw\n" +
                    "HwYDVR0jBBgwFoAUkK9qOpRaC9iQ6hJWc99DtDoo2ucwHQYDVR0OBBYEFBWmhXMn\n" +
                    "iEmvY43RhOAmHX7UaIItMA4GA1UdDwEB/wQEAwIFoDAMBgNVHRMBAf8EAjAAMB0G\n" +
                    "A1UdJQQWMBQGCCsGAQUFBwMBBggrBgEFBQcDAjBPBgNVHSAESDBGMDoGCysGAQQB\n" +
                    "sjEBAgIHMCswKQYIKwYBBQUHAgEWHWh0dHBzOi8vc2VjdXJlLmNvbW9kby5jb20v\n" +
                    "Q1BTMAgGBmeBDAECATBUBgNVHR8ETTBLMEmgR6BFhkNodHRwOi8vY3JsLmNvbW9k\n" +
                    "b2NhLmNvbS9DT01PRE9SU0FEb21haW5WYWxpZGF0aW9uU2VjdXJlU2VydmVyQ0Eu\n" +
                    "Y3JsMIGFBggrBgEFBQcBAQR5MHcwTwYIKwYBBQUHMAKGQ2h0dHA6Ly9jcnQuY29t\n" +
                    "b2RvY2EuY29tL0NPTU9ET1JTQURvbWFpblZhbGlkYXRpb25TZWN1cmVTZXJ2ZXJD\n" +
                    "QS5jcnQwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmNvbW9kb2NhLmNvbTAtBgNV\n" +
                    "HREEJjAkghEqLmlzdHVkZW50YXBwLmNvbYIPaXN0dWRlbnRhcHAuY29tMA0GCSqG\n" +
                    "SIb3DQEBCwUAA4IBAQBzDrufclqZUUTg1Pvy8cvtgVhQWp1OEnE1CaX3ytUpY5n6\n" +
                    "3zfDpZ+cf0+ziWk+k+T/A5R1r3LfkNjvGpYRk2vSlZTfPodNitk6aW94bRE3cYCQ\n" +
                    "R8ORZ5Mn9lSdTPj7YkFLGWtZVQ9K/4s3fEkCIehsRQgOoIYFffhi486YQndjtAC1\n" +
                    "zvFW9X6JgwK3+ogYbuwdeSX4FIZDG3NRKmexFX1zc2YJNuhRV0ADLXQO94sJc0Aa\n" +
                    "+Gw4FO9VHtT9TUxGklfxZEq8syTbjSAzh+1lZFRjgzzyOQ5h5wzTcCZwiOGWG6kY\n" +
                    "BthSY+VxUnYzMECpm0/G7A0g4hu5gREep3/HQPc2\n" +
                    "-----END CERTIFICATE-----").getBytes(Charset.defaultCharset());
                    InputStream caInput = new ByteArrayInputStream(certBytes);
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                        System.out.println("ca=" + ((X509Certificate)ca).getSubjectDN());
                    } finally {
                        caInput.close();
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with null initialises an empty key store, and setCertificateEntry
                    // would throw on an uninitialised store.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    sSSLContext = SSLContext.getInstance("TLS");
                    // The null key managers mean no client certificate is offered, and the null
                    // source means default randomness.
                    sSSLContext.init(null, tmf.getTrustManagers(), null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (sSSLContext != null) {
                conn.setSSLSocketFactory(sSSLContext.getSocketFactory());
            }
        }
    }

    /**
     * Uri.Builder percent-encodes keys and values and keeps duplicates as repeated pairs. For
     * example, ("a","1") then ("b","x y") later yields "a=1&b=x%20y".
     */
    public void appendParameter(String key, String value) {
        if (mParamsBuilder == null) {
            mParamsBuilder = new Uri.Builder();
        }
        mParamsBuilder.appendQueryParameter(key, value);
    }

    public void setBody(byte[] body) {
        mBody = body;
    }

    protected void installCustomCA() {
    }

    /**
     * Returns at once. Each call starts a new thread, and those threads share the mConnection
     * field.
     */
    public void fetch() {
        if (sDoLog) {
            Log.i("HTTP", "fetch:" + mUrlStr);
        }
        // Inside the anonymous Runnable, this would mean the Runnable, so the instance is captured
        // for the callbacks.
        final UrlConnectionBridge self = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean retry;
                // On a handshake failure, retry once on this thread with the bundled CA
                do {
                    retry = false;
                    try {
                        URL url = new URL(mUrlStr);
                        // A new connection is opened on each attempt, because the previous one is
                        // disconnected in finally.
                        mConnection = (HttpURLConnection) url.openConnection();

                        // mHasCustomCA is set even when the context could not be built, so a
                        // second handshake failure on this instance is not retried.
                        if (mConnection instanceof HttpsURLConnection && sOverrideCA) {
                            tweakConnection((HttpsURLConnection)mConnection);
                            mHasCustomCA = true;
                        }

                        // The method must be set before getOutputStream, which connects the
                        // request.
                        mConnection.setRequestMethod(mMethod);
                        // A raw body takes precedence over parameters. With neither set, no body
                        // is written.
                        if (mBody != null) {
                            mConnection.setDoOutput(true);
                            OutputStream os = mConnection.getOutputStream();
                            os.write(mBody);
                            os.flush();
                            os.close();
                        } else if (mParamsBuilder != null) {
                            mConnection.setDoOutput(true);
                            // The encoded query has no leading "?" and is written as a form-style
                            // body.
                            String query = mParamsBuilder.build().getEncodedQuery();
                            OutputStream os = mConnection.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(query);
                            writer.flush();
                            writer.close();
                            os.close();
                        }

                        // An error status such as 404 or 500 has its answer in the error
                        // stream, reported like any other. Without a body it is null, and the
                        // read fails as before.
                        InputStream in = mConnection.getResponseCode() < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
                        BufferedInputStream inStream = new BufferedInputStream(in);

                        byte[] buffer = new byte[4096];
                        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
                                .onMalformedInput(CodingErrorAction.REPLACE)
                                .onUnmappableCharacter(CodingErrorAction.REPLACE);
                        // Four spare bytes hold the end of a UTF-8 sequence split across reads.
                        // For example, if a read ends with 2 of a character's 3 bytes, they stay
                        // after compact, and 2 plus 4096 fits in 4100. Since each byte decodes to
                        // at most one char, decodedChars needs no more.
                        ByteBuffer pendingBytes = ByteBuffer.allocate(buffer.length + 4);
                        CharBuffer decodedChars = CharBuffer.allocate(buffer.length + 4);
                        int readLen = 0;
                        boolean firstRead = true;
                        String responseData = "";
                        while((readLen = inStream.read(buffer)) != -1) {
                            // Headers are reported once, on the first read that returns data, so
                            // an empty body produces no header callback.
                            if (firstRead) {
                                firstRead = false;

                                Map<String,List<String>> fields = mConnection.getHeaderFields();
                                if (fields != null) {
                                    ArrayList<String> entries = null;
                                    for (Iterator<String> iter = fields.keySet().iterator();iter.hasNext();) {
                                        String key = iter.next();
                                        // HttpURLConnection stores the status line under the null
                                        // key, so it is skipped.
                                        if (key == null) continue;
                                        List<String> values = fields.get(key);
                                        // Native code receives only the first value of each
                                        // header, while the delegate receives the full map.
                                        String value = values.size() > 0 ? values.get(0) : null;
                                        if (value == null) continue;
                                        if (entries == null) {
                                            entries = new ArrayList<>();
                                        }
                                        entries.add(key);
                                        entries.add(value);
                                    }
                                    // Keys and values alternate in the array, so
                                    // {"Content-Type":["text/html"]} becomes
                                    // ["Content-Type","text/html"]. The array is null when no
                                    // header qualifies.
                                    String[] array = entries != null ? entries.toArray(new String[entries.size()]) : null;
                                    // 500 is reported if the status can no longer be read.
                                    int code = 500;
                                    try {
                                        code = mConnection.getResponseCode();
                                    } catch(Exception e) {}
                                    if (mNativePtr != 0) {
                                        Global.passHeaderToNativeConnection(mNativePtr, code, array);
                                    } else if (mDelegate != null) {
                                        mDelegate.onConnectionGotHeader(self, code, fields);
                                    }
                                }
                            }
                            pendingBytes.put(buffer, 0, readLen);
                            pendingBytes.flip();
                            // endOfInput is false because more chunks may follow, and incomplete
                            // trailing bytes stay in pendingBytes.
                            decoder.decode(pendingBytes, decodedChars, false);
                            pendingBytes.compact();
                            decodedChars.flip();
                            String data = decodedChars.toString();
                            decodedChars.clear();
                            // Accumulated only so the whole response can be logged.
                            responseData += data;
                            if (mNativePtr != 0) {
                                // Native code receives the raw bytes of this chunk, while the
                                // delegate receives the decoded text.
                                Global.passDataToNativeConnection(mNativePtr, buffer, readLen);
                            } else if (mDelegate != null) {
                                mDelegate.onConnectionGotData(self, data);
                            }
                        }
                        if (sDoLog) {
                            Log.i("HTTP", responseData);
                        }
                    } catch (Exception exc) {
                        // A retry happens only for a handshake failure on an instance that has not
                        // yet used the custom context. Setting the global flag makes later fetches
                        // from all instances use that context from their first attempt.
                        if (exc instanceof SSLHandshakeException && !mHasCustomCA) {
                            sOverrideCA = true;
                            retry = true;
                        } else {
                            if (sDoLog) {
                                Log.e("HTTP", exc.toString());
                            }
                        }
                    } finally {
                        // This runs before the loop tests retry, so each attempt's connection is
                        // released before the next one opens.
                        HttpURLConnection conn = mConnection;
                        if (conn != null) {
                            conn.disconnect();
                            mConnection = null;
                        }
                    }
                } while (retry);
                // Posted after all attempts, including failed ones, so the receiver always gets a
                // close notice once the worker's attempts end.
                sMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mNativePtr != 0) {
                            Global.closeNativeConnection(mNativePtr);
                        } else if (mDelegate != null) {
                            mDelegate.onConnectionClosed(self);
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Disconnects whichever attempt is current from the caller's thread, without stopping the
     * worker. The worker still posts the close notice when its loop ends. When no connection is
     * held, such as before the worker opens one, this does nothing.
     */
    public void terminate() {
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
            mConnection = null;
        }
    }
}
