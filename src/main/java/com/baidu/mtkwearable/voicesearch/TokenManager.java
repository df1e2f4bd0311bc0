/*
 * Obtains and caches an OAuth access token through the client-credentials grant for the given id
 * and secret. When no token is held, getToken starts a background fetch and returns null for that
 * call; the token appears on a later call once the fetch finishes. fetchTokenAsync clears the
 * cached token and runs requestToken on a new thread, with a fetching flag guarded by the instance
 * lock so that overlapping fetches collapse into one. requestToken posts to the token endpoint,
 * and parseToken stores access_token only from a 200 response.
 */
package com.baidu.mtkwearable.voicesearch;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {
	private String clientId, clientSecret;
	/**
	 * Volatile so that a token written by the fetch thread is seen by callers of getToken.
	 */
	private volatile String accessToken;
	/**
	 * Read and written only inside synchronized(TokenManager.this).
	 */
	private boolean fetching = false;

	public TokenManager(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getToken() {
		String token = null;
		// Without both credentials no fetch is attempted and null is returned.
		if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
			if (TextUtils.isEmpty(accessToken)) {
				fetchTokenAsync();
			}
			// The fetch runs on another thread, so this read usually still sees null.
			token = accessToken;
		}
		return token;
	}
	
	public void fetchTokenAsync(){
		// Clearing first means getToken returns null until the new token arrives, and the
		// emptiness check in run passes unless another fetch has finished in the meantime.
		accessToken = null;
		Runnable fetchAction = new Runnable() {

			@Override
			public void run() {
				synchronized(TokenManager.this){
					// If a fetch is already in flight, this one returns without sending a request.
					if(fetching){
						return;
					}else{
						fetching = true;
					}
				}
				if (TextUtils.isEmpty(accessToken)) {
					requestToken(clientId, clientSecret);
				}
				// Reset even when requestToken failed, so the next getToken can try again.
				synchronized(TokenManager.this){
					fetching = false;
				}
			}
		};
		
		new Thread(fetchAction).start();
	}
	
	private void requestToken(String clientId, String clientSecret) {
		HttpClient httpClient = createHttpClient();

		// The credentials go in the query string of a POST that has no body.
		HttpPost httpPost = new HttpPost(buildTokenUrl(clientId, clientSecret));
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			String result = EntityUtils.toString(httpEntity);
			if (Log.isLoggable("TokenManager", Log.VERBOSE)) {
				Log.v("TokenManager", String.format(
						"token response code:%1$d", httpResponse
								.getStatusLine().getStatusCode()));
			}
			// Non-200 responses are read but ignored, which leaves the token unset.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				parseToken(result);
			}
		} catch (ClientProtocolException e) {
			// Protocol and network failures are logged only at debug level, and the token stays
			// null.
			if (Log.isLoggable("TokenManager", Log.DEBUG))
				Log.d("TokenManager", e.toString(), e);
		} catch (IOException e) {
			if (Log.isLoggable("TokenManager", Log.DEBUG))
				Log.d("TokenManager", e.toString(), e);
		}
	}

	private void parseToken(String result) {
		// expires_in is only logged; the cached token is replaced only through fetchTokenAsync.
		int expires = 0;
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("access_token")) {
				accessToken = json.getString("access_token");
				if (Log.isLoggable("TokenManager", Log.DEBUG))
					Log.d("TokenManager", "token received");
			}
			if (json.has("expires_in")) {
				expires = json.getInt("expires_in");
				if (Log.isLoggable("TokenManager", Log.DEBUG))
					Log.d("TokenManager", "expires " + expires);
			}
		} catch (JSONException e) {
			Log.w("TokenManager", e.toString());
		}
	}

	private String buildTokenUrl(String clientId, String clientSecret) {
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "client_credentials"));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		// Example: id a b and secret s encode as
		// grant_type=client_credentials&client_id=a+b&client_secret=s.
		String query = URLEncodedUtils.format(params, "utf-8");
		return "https://openapi.baidu.com/oauth/2.0/token?" + query;
	}

	private HttpClient createHttpClient() {
		DefaultHttpClient result = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// 30000 ms bounds both connecting and waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);

			// Register standard protocols.
			SchemeRegistry registry = new SchemeRegistry();
			// Plain HTTP uses port 80 and HTTPS uses port 443 with the default SSL socket factory,
			// both pooled by ThreadSafeClientConnManager.
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If building the configured client throws, a default client without these timeouts is
			// used.
			result = new DefaultHttpClient();
		}
		return result;
	}
}
