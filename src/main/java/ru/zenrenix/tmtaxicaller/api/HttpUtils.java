/*
 * Sends HTTP requests with OkHttp and returns each reply as a JSONObject, or null when the status
 * is not 200. Every static call builds a new HttpUtils and so a new OkHttpClient with its own
 * timeouts. When raw resource ids are given, the client's TLS trust comes only from those
 * certificates, loaded through the application Context. Calls are synchronous, so callers must run
 * them off the main thread.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

public class HttpUtils {

	/**
	 * Content type of the body sent by callPost.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Taken from the application once per instance; used only to open certificate files from raw
	 * resources.
	 */
	private Context mContext = TaxiCallerApplication.getContext();

	private OkHttpClient mOkHttpClient;

	/**
	 * Returns null when buildHttpsClient caught an exception while configuring TLS.
	 */
	public OkHttpClient getOkHttpClient() {
		return mOkHttpClient;
	}

	public HttpUtils() {
		// A timeout of 0 means OkHttp waits with no time limit.
		this(0);
	}
	public HttpUtils(long timeoutMs) {
		this(timeoutMs, null);
	}

	/**
	 * serverCertificates holds raw resource ids of certificate files; null or empty keeps the
	 * platform's default trust.
	 */
	public HttpUtils(long timeoutMs, int[] serverCertificates) {
		mOkHttpClient = buildHttpsClient(timeoutMs, serverCertificates);
	}

  /**
   * Builds a GET with the app headers, sends it on a fresh client with the given timeout and
   * certificates, and blocks until a reply comes. IOException means the request failed;
   * JSONException means a 200 body that is not a JSON object.
   */
  public static JSONObject callGet(String url, String authToken, String programKey, String appId,
                                   long timeoutMs, int[] serverCertificates) throws URISyntaxException, IOException, JSONException {
		Request.Builder builder = new Request.Builder().url(url);

    builder.headers(standartHeaders(authToken, programKey, appId));

		Request request = builder.build();
    OkHttpClient client = new HttpUtils(timeoutMs, serverCertificates).getOkHttpClient();
    Response response =  client.newCall(request).execute();

		// Only status 200 counts; any other status, including other 2xx codes, returns null
		// without reading the body.
		if (response.code() == HttpURLConnection.HTTP_OK) {
			return new JSONObject(response.body().string());
		} else {
			return null;
		}
	}

  /**
   * Header set shared by callGet and callPost; the key and token headers are left out when their
   * value is null, so unauthenticated calls carry only the first four.
   */
  public static Headers standartHeaders(String authToken, String programKey, String appId) {
    Headers.Builder headersBuilder = new Headers.Builder()
        .add("Accept", "application/json")
        .add("Content-type", "application/json; charset=utf-8")
        .add("X-Application-Id", appId)
        .add("X-Platform-Id", "android");

    if(programKey != null) {
      headersBuilder.add("X-TM-Key", programKey);
    }

    if(authToken != null) {
      headersBuilder.add("X-Auth", authToken);
    }

    return headersBuilder.build();
  }

	/**
	 * For services outside the taxi API: no app headers, no timeout and default trust, because it
	 * uses the no-argument constructor.
	 */
	public static JSONObject callExternalGet(String url) throws URISyntaxException, IOException, JSONException {
		Request.Builder builder = new Request.Builder().url(url);

		builder.addHeader("Accept", "application/json")
				.addHeader("Content-type", "application/json; charset=utf-8");

		Request request = builder.build();
		OkHttpClient client = new HttpUtils().getOkHttpClient();
		Response response =  client.newCall(request).execute();

		if (response.code() == HttpURLConnection.HTTP_OK) {
			return new JSONObject(response.body().string());
		} else {
			return null;
		}
	}

  /**
   * Posts param serialized as JSON; timeout is fixed at 0, so the call can wait with no limit, and
   * param must be non-null.
   */
  public static JSONObject callPost(String url, String authToken, JSONObject param, String programKey, String appId,
                                    int[] serverCertificates) throws URISyntaxException, IOException, JSONException {
		Request.Builder builder = new Request.Builder().url(url);

    builder.headers(standartHeaders(authToken, programKey, appId));

		// Body text is param.toString(), which is compact JSON.
		RequestBody body = RequestBody.create(JSON, param.toString());
		builder.post(body);

		Request request = builder.build();
    OkHttpClient client = new HttpUtils(0, serverCertificates).getOkHttpClient();
    Response response = client.newCall(request).execute();
		if (response.code() == HttpURLConnection.HTTP_OK) {
			return new JSONObject(response.body().string());
		} else {
			return null;
		}
	}

	/**
	 * Any failure while setting up TLS is logged and turns into a null client, not an exception.
	 */
	private OkHttpClient buildHttpsClient(long timeoutMs, int[] serverCertificates) {
		OkHttpClient res = null;

		try {

			// request lines only, so auth headers and tokens in bodies stay out of the log
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			// The same timeout is applied to connect, write and read, each counted separately.
			logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

			OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
					.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS) // connect timeout
					.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)   // write timeout
					.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)    // read timeout
					.addInterceptor(logging);

			// Custom trust is installed only when at least one certificate id is given.
			if (serverCertificates != null && serverCertificates.length > 0) {
			  // SSL
				SSLContext sslContext = SSLContext.getInstance("TLS");
				TrustManager[] trustManagers = getTrustManagers(serverCertificates);
				// No key managers means no client certificate; a null SecureRandom selects the
				// default source.
				sslContext.init(null, trustManagers, null);
				httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory());
				// Hostname checking is set explicitly alongside the custom socket factory, so the
				// server name must still match the certificate.
				httpClientBuilder.hostnameVerifier(OkHostnameVerifier.INSTANCE);
			}

			res = httpClientBuilder.build();

		} catch (Exception e) {
			Log.e("API client external", e.getMessage());
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Builds an in-memory key store holding only the given certificates and wraps it in trust
	 * managers, so only servers whose chain leads to one of them are accepted. Two ids produce
	 * aliases "ca0" and "ca1".
	 */
	private TrustManager[] getTrustManagers(int[] serverCertificates) throws
            CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
		// Loading CAs from an InputStream
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null creates an empty store; entries can't be added until load has been
		// called.
		keyStore.load(null, null);

		int count = 0;
		for (int certRaw: serverCertificates) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = mContext.getResources().openRawResource(certRaw);
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
			} finally {
				// Closes the resource stream even when parsing throws.
				caInput.close();
			}

			keyStore.setCertificateEntry("ca"+Integer.toString(count), ca);
			count++;
		}

		// Creating a TrustManager:
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		// Initialized from this store alone, the factory ignores the system certificate
		// authorities.
		tmf.init(keyStore);

		return tmf.getTrustManagers();
	}
}
