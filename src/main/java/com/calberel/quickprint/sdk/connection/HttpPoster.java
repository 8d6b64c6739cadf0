package com.calberel.quickprint.sdk.connection;

import android.os.Build;
import android.os.StrictMode;

import com.calberel.quickprint.sdk.html5.HTML5CheckOutServiceImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HttpPoster helps to communicate with the server.
 * This class implements Singleton Design pattern to maintain one instance throughout the application lifecycle.
 */
public class HttpPoster {
	
	private static final String CONTENT_TYPE = "application/json";
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout. 30000 gives 30
	 * seconds for each.
	 */
	private static final int HTTP_TIME_OUT_INTERVAL = 30000;
	/**
	 * Cleared by destroy, so the next getInstance builds a new poster with a new client.
	 */
	private static HttpPoster sHttpPoster;
	private DefaultHttpClient mHttpClient;

	private HttpPoster() {
		// One client per instance. Its cookie store keeps cookies across every post until destroy.
		mHttpClient = new DefaultHttpClient();
	}

	/**
	 * getInstance method returns HttpPoster instance. 
	 * 
	 * @return HttpPoster
	 */
	public static synchronized HttpPoster getInstance() {
		if (sHttpPoster == null) {
			sHttpPoster = new HttpPoster();
		}
		return sHttpPoster;
	}
	
	/**
	 * Releases the singleton instance and shuts down the HTTP client's connections.
	 */
	public synchronized void destroy() {
		// On API levels above 9, the calling thread's StrictMode policy is set to permit
		// everything before connections are shut down. The policy stays relaxed on that thread
		// after destroy returns.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);		            
		}		
		// The static reference is cleared first, so later getInstance calls get a fresh poster.
		// This instance's client has been shut down and should not post again.
		sHttpPoster = null;
		if(mHttpClient != null) {
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * getCartPosterUrl is used to post cart.load(String) method in the html5 checkout page.
	 * doPost method is called internally.
	 * 
	 * @param remoteUrl is constant
	 * @param jsonRequest request parameters
	 * @return String
	 * @throws HttpPosterException
	 */
	public String getCartPosterUrl(String remoteUrl, String jsonRequest) throws HttpPosterException {
		return doPost(remoteUrl, jsonRequest);
	}

	/**
	 * getHtml5CheckoutResponse is used to post sendToCheckoutWebPage method in html5 checkout page.
	 * doPostToCartPoster method is called internally.
	 * 
	 * @param remoteUrl is constant
	 * @param jsonRequest request parameters
	 * @return CartPosterResponse
	 * @throws HttpPosterException
	 */
	public HTML5CheckOutServiceImpl.CartPosterResponse getHtml5CheckoutResponse(String remoteUrl, String jsonRequest) throws HttpPosterException {
		return doPostToCartPoster(remoteUrl, jsonRequest);
	}

	/**
	 * doPost is used to post the request to the server.
	 * 
	 * @param remoteUrl is url to which request is sent
	 * @param jsonRequest request parameters
	 * @return String
	 * @throws HttpPosterException
	 */
	private String doPost(String remoteUrl, String jsonRequest) throws HttpPosterException {

		String responseBody = null;
		try {
			HttpPost request = new HttpPost(remoteUrl);
			HttpParams params = mHttpClient.getParams();
			// These calls change the client's shared params object, so the timeouts apply to every
			// request this client sends, not only this one.
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT_INTERVAL);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIME_OUT_INTERVAL);

			request.setParams(params);

			request.setEntity(new StringEntity(jsonRequest, "UTF-8"));

			request.setHeader("Content-Type", CONTENT_TYPE);

			HttpResponse httpResponse = mHttpClient.execute(request);
			int status = httpResponse.getStatusLine().getStatusCode();
			if (isHttpError(status)) {
				// HttpPosterException extends Throwable, not Exception. This status error
				// therefore passes through the catch blocks below unchanged, carrying the status
				// number as its message, for example "503". The body is not read: the request is
				// aborted so that the client's connection is released for the next post.
				request.abort();
				throw new HttpPosterException(HttpPosterException.ERROR_HTTP_RESPONSE_STATUS, status + "");
			}

			HttpEntity responseEntity = httpResponse.getEntity();
			responseBody = EntityUtils.toString(responseEntity);

		} catch (UnsupportedEncodingException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_ENCODING);

		} catch (ClientProtocolException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_HTTP_PROTOCOL);

		} catch (IOException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_IO_EXCEPTION);

		} catch (Exception e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_UNKNOWN);
		}

		return responseBody;
	}

	/**
	 * doPostToCartPoster is used to post the request to the server and get the response.
	 * 
	 * @param remoteUrl is constant
	 * @param jsonRequest request parameters
	 * @return CartPosterResponse
	 * @throws HttpPosterException
	 */
	private HTML5CheckOutServiceImpl.CartPosterResponse doPostToCartPoster(String remoteUrl, String jsonRequest) throws HttpPosterException {
		
		HTML5CheckOutServiceImpl.CartPosterResponse  cartPosterResponse = null;
		HttpPost request = new HttpPost(remoteUrl);
		HttpParams params = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIME_OUT_INTERVAL);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIME_OUT_INTERVAL);
		request.setParams(params);

		try {

			request.setEntity(new StringEntity(jsonRequest, "UTF-8"));

			request.setHeader("Content-Type", CONTENT_TYPE);

			HttpResponse httpResponse = mHttpClient.execute(request);
			int status = httpResponse.getStatusLine().getStatusCode();

			if (isHttpError(status)) {
				request.abort();
				throw new HttpPosterException(HttpPosterException.ERROR_HTTP_RESPONSE_STATUS, status + "");
			}

			// The cookie store holds cookies set by earlier responses on this client as well as by
			// this one.
			List<Cookie> listCookies = mHttpClient.getCookieStore().getCookies();
			List<String> listStrCookies = new ArrayList<String>();
			for (int i = 0; i < listCookies.size(); i++) {
				// Each stored cookie is written as name=value, for example "sid=42".
				listStrCookies.add(listCookies.get(i).getName() + "=" + listCookies.get(i).getValue());
			}

			List<Header> listHeader = fetchSessionCookiesHeaders(httpResponse);

			// The raw Set-Cookie header values of this response are appended after the stored
			// cookies. A cookie can therefore appear twice: once as name=value and once as the
			// full header text.
			for (int i = 0; i < listHeader.size(); i++) {
				listStrCookies.add(listHeader.get(i).getValue());
			}

			String responseBody = EntityUtils.toString(httpResponse.getEntity());
			cartPosterResponse = new HTML5CheckOutServiceImpl.CartPosterResponse(responseBody, listStrCookies);

		} catch (UnsupportedEncodingException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_ENCODING);

		} catch (ClientProtocolException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_HTTP_PROTOCOL);

		} catch (IOException e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_IO_EXCEPTION);
			
		} catch (Exception e) {
			throw new HttpPosterException(e, HttpPosterException.ERROR_UNKNOWN);
		}
		return cartPosterResponse;
	}

	/**
	 * fetchSessionCookiesHeaders returns the Set-Cookie headers of the response, or null if there are none.
	 * 
	 * @param response from server
	 * @return listheader
	 */
	private static List<Header> fetchSessionCookiesHeaders(HttpResponse response) {

		Header[] array = response.getHeaders("Set-Cookie");
		return array != null ? Arrays.asList(array) : null;
	}

	/**
	 * isHttpError is used to check if it is an Http Error or not.
	 * 
	 * @param status response
	 * @return boolean
	 */
	private boolean isHttpError(int status) {
		// Only 200 counts as success; 201, 204 and every other code are reported as errors.
		if(status != HttpStatus.SC_OK) {
			return true;
		}

		return false;
	}

	/**
	 * HttpPosterException is extended from Throwable.
	 * HttpPoster class can throw HttpPosterException.
	 */
	public static class HttpPosterException extends Throwable {

		/**
		 * These codes sit at 1000 and above, apart from the 9xx codes of
		 * WagCheckoutContextException.
		 */
		public static final int ERROR_ENCODING = 1000;
		public static final int ERROR_HTTP_PROTOCOL = 1001;
		public static final int ERROR_IO_EXCEPTION = 1002;
		public static final int ERROR_HTTP_RESPONSE_STATUS = 1003;
		public static final int ERROR_UNKNOWN = 1099;

		private int mErrorCode;


		/**
		 * Constructor
		 * 
		 * @param throwable as cause of occurred exception
		 * @param errCode of occurred exception
		 */
		public HttpPosterException(Throwable throwable, final int errCode) {
			super(throwable);
			mErrorCode = errCode;
		}

		/**
		 * Constructor
		 * 
		 * @param errCode
		 * @param errorMessage, contains detail message if available
		 */
		public HttpPosterException(final int errCode, String errorMessage) {
			super(errorMessage);
			mErrorCode = errCode;
		}

		/**
		 * Constructor
		 * 
		 * @param errCode
		 */
		public HttpPosterException(final int errCode) {
			// The code itself becomes the message, so 1002 gives "1002".
			super(errCode + "");
			mErrorCode = errCode;
		}

		/**
		 * Return the detail message.
		 * 
		 * @return detail message
		 */
		@Override
		public String getMessage() {
			// With a non-null cause the message is the cause's toString, so this fallback to the
			// numeric code applies only when no message and no cause text exist.
			if(super.getMessage() == null) {
				return mErrorCode + "";
			}else{
				return super.getMessage();
			}
		}

		/**
		 * Returns error code associated with this exception.
		 * 
		 * @return error code
		 */
		public int getErrorCode() {
			return mErrorCode;
		}
	}

}
