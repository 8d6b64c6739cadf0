/*
 * Serves as the single process-wide entry point for the SDK. It configures authentication and the
 * environment, keeps a local cart of uploaded images and remote URLs, and posts that cart to the
 * checkout service. init validates its arguments, sets the auth URL and calls findUrl, which
 * fetches the cart model and upload limit from the server; later public calls check
 * mIsContextInitialized before doing anything. Uploads are validated and queued under sSyncObj,
 * then handed to a bound upload service through a ServiceConnection, whose stub listeners update
 * the cart, the upload count and the per-file status map and forward events to the caller's
 * listeners. Shared state is mostly read and written inside blocks on sSyncObj, and destroy clears
 * the singleton so that the next getApiContext builds a fresh instance.
 */
package com.calberel.quickprint.sdk.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.LocalCart;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.UploadProgressListener;
import com.calberel.quickprint.sdk.UploadStatus;
import com.calberel.quickprint.sdk.UploadStatusListener;
import com.calberel.quickprint.sdk.WagCheckoutContext;
import com.calberel.quickprint.sdk.WagCheckoutContextException;
import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.html5.HTML5CheckOutService;
import com.calberel.quickprint.sdk.html5.HTML5CheckOutServiceImpl;
import com.calberel.quickprint.sdk.html5.LocalCartImpl;
import com.calberel.quickprint.sdk.util.Constants;
import com.calberel.quickprint.sdk.util.GlobalCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class WagCheckoutContextImpl implements WagCheckoutContext {
	public static final String JPG = "jpg";

	/**
	 * loadAuthUrl picks this endpoint for EnvironmentType.DEVELOPMENT and the next one for
	 * PRODUCTION.
	 */
	private static final String STAG_WAG_URL = "https://services-qa.calberel.com/api/util/mweb5url/v3";
	private static final String PROD_WAG_URL = "https://services.calberel.com/api/util/mweb5url/v3";

	/**
	 * getDeviceName chooses between these two labels by the screen diagonal, with the tablet label
	 * at 6 inches or more.
	 */
	private static final String ANDROID_MOBILE = "Android";
	private static final String ANDROID_TABLET = "AndroidTablet";

	/**
	 * Extensions are compared case-insensitively, so a file ending in "JPG" or "PNG" passes as
	 * well.
	 */
	private static final String[] sSupportImageFormats = new String[] {
		JPG, "jpeg", "png" };

	/**
	 * The lock is static, so it stays the same object across destroy and re-creation, and the
	 * binder callbacks below share it with the public methods.
	 */
	private static final Object sSyncObj = new Object();
	/**
	 * Set by getApiContext and cleared by destroy.
	 */
	private static WagCheckoutContextImpl sApiContext;
	private final Context mContext;
	/**
	 * Replaced by init before any use; mapEnvironment turns it into the integer that is passed to
	 * the upload service.
	 */
	private EnvironmentType mEnvironmentType = EnvironmentType.DEVELOPMENT;

	private final HTML5CheckOutService mHtml5CheckOutService;
	private CustomerInfo mCustomerInfo;
	private UploadProgressListener mUploadProgressListener;
	private UploadStatusListener mUploadStatusListener;
	/**
	 * Holds the files of the batch being sent. uploadImages fills it, and onServiceConnected reads
	 * it to build the path list for the service.
	 */
	private ConcurrentLinkedQueue<File> mFileQueueToUpload;
	/**
	 * Keyed by absolute file path. The service callbacks change the statuses here, and onComplete
	 * reports them all.
	 */
	private Map<String, UploadStatus> mListUploadStatusMap;

	/**
	 * Set to true only at the end of init, after every step has succeeded, and cleared by destroy.
	 */
	private volatile boolean mIsContextInitialized; 

	private String mPublisherId;
	private String mProdGroupId;

	private LocalCartImpl mLocalCart;
	/**
	 * Stays 0 until findUrl reads a positive limit from the server. With 0, every file and URL is
	 * refused, because the first one already takes the count past the limit.
	 */
	private int mUploadLimit;
	/**
	 * Incremented for each successful upload or added URL and decremented for each deleted cart
	 * entry; it is compared with mUploadLimit.
	 */
	private int mUploadedCount;
	/**
	 * True from onServiceConnected until onComplete, onServiceDisconnected, or a cancelUploads
	 * call made while no service is bound.
	 */
	private boolean mIsUploadInProgress;
	/**
	 * A non-null value means the upload service is bound. It is set in onServiceConnected and
	 * cleared on disconnect and on completion.
	 */
	private IImageUploadService mIImageUploadService;

	private String mDeviceInfo;
	/**
	 * Static and public, so the value outlives destroy and is shared by every instance; the
	 * setters write it under sSyncObj.
	 */
	public static String sCouponCode;
	public static String sAffNotes;

	/**
	 * Reached only through getApiContext, which passes the Application, so the stored context
	 * lives as long as the process.
	 */
	private WagCheckoutContextImpl(final Context context) {
		mContext = context;
		mHtml5CheckOutService = HTML5CheckOutServiceImpl.getInstance();
		mUploadLimit = 0;
		mUploadedCount = 0;
		mIsUploadInProgress = false;
	}

	@Override
	public boolean isDisableImageCompression() {
		// The flag is a static field on WagPrintService, so it applies to the whole process and
		// not to this context alone.
		return WagPrintService.disableImageCompression;
	}

	@Override
	public void setDisableImageCompression(boolean disableImageCompression) {
		WagPrintService.disableImageCompression = disableImageCompression;
	}

	/**
	 * Returns the existing instance or creates one. The method locks the class object, which is a
	 * different monitor from sSyncObj. After destroy it returns a new, uninitialized instance.
	 */
	public static synchronized WagCheckoutContext getApiContext(final Application context) {
		WagCheckoutContextImpl lApiContext = sApiContext;
		if (lApiContext == null) {
			lApiContext =  sApiContext = new WagCheckoutContextImpl(context);
		}

		return lApiContext;
	}

	@Override
	public boolean init(String affiliateId, String apiKey,
			final CustomerInfo customerInfo, final String publisherId,
			final String productGroupId, final EnvironmentType environmentType,
			final String appVersion) throws WagCheckoutContextException {
		// The lock stays held through the network call in findUrl, so other guarded calls wait
		// until init finishes.
		synchronized (sSyncObj) {
			// A second init without a destroy in between is refused.
			if (mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_ALREADY_INITIALIZED);
			}

			// apiKey is checked before affiliateId, so when both are empty the error code is
			// ERR_CODE_INVALID_API_KEY.
			if (TextUtils.isEmpty(apiKey)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_API_KEY);
			}

			if (TextUtils.isEmpty(affiliateId)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_AFFILIATE_ID);
			}

			if(environmentType == null)
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT);


			// A null customerInfo keeps any customer that was set earlier.
			if (customerInfo != null) {
				mCustomerInfo = customerInfo;
			}

			mPublisherId = publisherId;
			mProdGroupId = productGroupId;
			// Fields written before a failure keep their new values, but mIsContextInitialized
			// stays false, so init can be called again.
			try {
				mEnvironmentType = environmentType;
				loadAuthUrl(environmentType);
				// The credentials go into static fields on Constants, where other classes read
				// them.
				Constants.sApiKey = apiKey;
				Constants.sAffiliateId=affiliateId;

				final GlobalCache objGlobalCache = GlobalCache.getInstance();

				if (!TextUtils.isEmpty(appVersion)) {
					objGlobalCache.setAppVersion(appVersion);
				}

				// This is a network round trip; its result becomes the cart and may raise
				// mUploadLimit.
				mLocalCart = findUrl();

			} catch (final SignatureException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (final JSONException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (final HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_HTTP);
			}catch (final WagCheckoutContextException e) {
				throw e;
			}catch (final Exception e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}
			mIsContextInitialized = true;
			return mIsContextInitialized;
		}
	}

	/**
	 * Works like the other init, but takes the auth URL from the caller instead of choosing it by
	 * environment. Only a null URL is refused.
	 */
	@Override
	public boolean init(final String affiliateId, final String apiKey,
			final String authUrl, final CustomerInfo customerInfo,
			final String publisherId, final String productGroupId,
			final EnvironmentType environmentType, final String appVersion)
					throws WagCheckoutContextException {

		synchronized (sSyncObj) {
			if (mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_ALREADY_INITIALIZED);
			}

			if (TextUtils.isEmpty(apiKey)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_API_KEY);
			}

			if (TextUtils.isEmpty(affiliateId)) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_AFFILIATE_ID);
			}

			if (authUrl == null) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_SEVER_URL);
			}

			if (environmentType == null) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT);
			}

			if (customerInfo != null) {
				mCustomerInfo = customerInfo;
			}

			mPublisherId = publisherId;
			mProdGroupId = productGroupId;

			try {
				mEnvironmentType = environmentType;
				mHtml5CheckOutService.setAuthUrl(authUrl);
				Constants.sApiKey = apiKey;
				Constants.sAffiliateId=affiliateId;
				final GlobalCache objGlobalCache = GlobalCache.getInstance();

				if (!TextUtils.isEmpty(appVersion)) {
					objGlobalCache.setAppVersion(appVersion);
				}
				mLocalCart = findUrl();

			} catch (final SignatureException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (final JSONException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (final HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_HTTP);
			}catch (final WagCheckoutContextException e) {
				throw e;
			}catch (final Exception e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}

			mIsContextInitialized = true;
			return mIsContextInitialized;
		}
	}

	@Override
	public boolean init(final String affiliateId, final String apiKey,
			final CustomerInfo customerInfo,
			final EnvironmentType environmentType, final String appVersion)
					throws WagCheckoutContextException {

		// Delegates with null publisher and product group ids, so both fields end up null.
		return init(affiliateId, apiKey, customerInfo, null, null,
				environmentType, appVersion);
	}

	/**
	 * Fails fast without network. Otherwise it asks the checkout service for the cart model and
	 * throws if the model is null or carries a non-empty error code. The limit is updated only
	 * when the server sends a positive value, so an earlier limit survives a reply with 0.
	 */
	private LocalCartImpl findUrl() throws WagCheckoutContextException,
	SignatureException, JSONException, HttpPoster.HttpPosterException {

		if (!hasNetworkCoverage()) {
			throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NETWORK_UNAVAILABLE);
		}

		final LocalCartImpl localCartModel = mHtml5CheckOutService.findUrl();
		if (localCartModel == null)
			throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INITIALIZATION);

		if (localCartModel.mErrorCode != null && localCartModel.mErrorCode.length() > 0)
			throw new WagCheckoutContextException("Initialization error. Server Error code : "
					+ localCartModel.mErrorCode, WagCheckoutContextException.ERR_CODE_INITIALIZATION);

		if (localCartModel.mUploadLimit > 0)
			mUploadLimit = localCartModel.mUploadLimit;

		return localCartModel;
	}

	/**
	 * Teardown order: clear the singleton, unregister the remote listeners, unbind, stop the
	 * service, shut down HttpPoster and empty the queue.
	 */
	@Override
	public void destroy() throws WagCheckoutContextException {

		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
			}

			// Cleared first, so that getApiContext hands out a new instance once this call
			// returns.
			sApiContext = null;
			mIsContextInitialized = false;

			if (mIImageUploadService != null) {
				try {
					mIImageUploadService
					.unRegisterUploadProgressListener(mIUploadProgressListener);
					mIImageUploadService
					.unRegisterUploadStatusListener(mIUploadStatusListener);

				} catch (final RemoteException ignored) {}

				mContext.unbindService(mUploaderServiceConn);
			}

			// Runs whether or not the service was bound, which also covers a service that was
			// started but never connected.
			mContext.stopService(WagPrintService.getLaunchIntent(mContext));
			HttpPoster.getInstance().destroy();

			if (mFileQueueToUpload != null) {
				mFileQueueToUpload.clear();
			}
		}
	}

	@Override
	public void setUploadProgressListener(
			final UploadProgressListener uploadProgressListener) {

		synchronized (sSyncObj) {
			// A null argument is ignored, so a listener cannot be removed by passing null.
			if (uploadProgressListener != null) {
				mUploadProgressListener = uploadProgressListener;

			}
		}
	}

	@Override
	public void setUploadStatusListener(
			final UploadStatusListener uploadStatusListener) {

		synchronized (sSyncObj) {
			if (uploadStatusListener != null) {
				mUploadStatusListener = uploadStatusListener;
			}
		}
	}

	/**
	 * Errors are reported through the status listener with a null file and an early return, never
	 * as exceptions. Checks that fail leave any running batch untouched. When validation passes,
	 * the network is checked outside the lock and the service is started; the upload itself begins
	 * in onServiceConnected.
	 */
	@Override
	public void uploadImages(final ArrayList<File> fileArray) {

		synchronized (sSyncObj) {

			if (!mIsContextInitialized) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED), null);
				}
				return;
			}

			if (fileArray == null) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE), null);
				}
				return;
			}

			if (fileArray.size() == 0) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_FILE), null);
				}

				return;
			}

			// MAX_BATCH_SIZE is inherited from the WagCheckoutContext interface.
			if (fileArray.size() > MAX_BATCH_SIZE) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_BATCH_IMAGE_COUNT), null);
				}

				return;
			}

			// This compares the count from earlier batches only; files in this batch are counted
			// one by one in the loop below.
			if (mUploadedCount > mUploadLimit) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT), null);
				}
				return;
			}

			// The status map and queue are reset only when no batch is running, so each new batch
			// reports only its own files.
			if (mListUploadStatusMap == null) {
				// First request
				mListUploadStatusMap = new HashMap<String, UploadStatus>();

			} else if (!mIsUploadInProgress) {
				mListUploadStatusMap.clear();
			}

			if (mFileQueueToUpload == null) {

				mFileQueueToUpload = new ConcurrentLinkedQueue<File>();

			} else if (!mIsUploadInProgress) {
				mFileQueueToUpload.clear();
			}

			// While an upload is in progress, this batch is gathered apart and refused below with
			// 918, so the running batch keeps its statuses and queue.
			final Map<String, UploadStatus> statusMap = mIsUploadInProgress ? new HashMap<String, UploadStatus>() : mListUploadStatusMap;
			final ConcurrentLinkedQueue<File> fileQueue = mIsUploadInProgress ? new ConcurrentLinkedQueue<File>() : mFileQueueToUpload;

			// tempCount is a local tally and is never written back; mUploadedCount grows only in
			// onSuccess. Example: limit 5, count 3, four jpg files. Files one and two take
			// tempCount to 4 and 5 and are queued. File three takes it to 6 and is refused, and
			// file four takes it to 7 and is refused.
			int tempCount = mUploadedCount;
			final Iterator<File> iterator = fileArray.iterator();
			// Cart entries are keyed by absolute path, so a file that has already been uploaded is
			// matched here.
			final ArrayList<String> imageFilePaths = mLocalCart.getImages();
			while (iterator.hasNext()) {

				final File file = iterator.next();
				if (imageFilePaths.contains(file.getAbsolutePath())) {

					// This removes the file from the caller's own list. Afterward fileArray no
					// longer holds duplicate or over-limit files, while files of an unsupported
					// format remain in it.
					iterator.remove();
					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_FILE_ALREADY_ADDED), file);
					}
					continue;
				}

				// A file counts against the limit before its format is checked. A skipped format
				// gives its slot back, so it does not crowd out a later file.
				tempCount++;
				if (tempCount > mUploadLimit) {
					iterator.remove();
					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT), file);
					}
					continue;
				}

				if (!isSupportUploadImageFormat(file)) {

					tempCount--;
					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UNSUPPORTED_IMAGE_FORMAT), file);
					}
					continue;
				}

				fileQueue.offer(file);
				statusMap
				.put(file.getAbsolutePath(), new UploadStatus(file, UploadStatus.STATUS_QUEUED));
			}

			// Nothing passed the filters: the caller gets an error followed by an empty completion
			// list, and no service is started.
			if (fileQueue.isEmpty()) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NO_FILES_TO_UPLOAD), null);
					mUploadStatusListener.onComplete(
							new ArrayList<UploadStatus>());
				}

				return;
			}

			// The new files were gathered in the local queue, so each one is reported as failed
			// while the running batch carries on.
			if (mIsUploadInProgress) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_ILLEGAL_STATE), null);

					final ArrayList<UploadStatus> uploadStatus = new ArrayList<UploadStatus>();

					final Iterator<File> fileIterator = fileQueue
							.iterator();

					while (fileIterator.hasNext()) {
						final File file = fileIterator.next();
						uploadStatus.add(new UploadStatus(file, UploadStatus.STATUS_FAILED));
					}

					mUploadStatusListener.onComplete(uploadStatus);
				}

				return;
			}
		}

		// From here the lock is released; mFileQueueToUpload is the queue just filled, because the
		// batch was not in progress.
		if (!hasNetworkCoverage()) {

			if (mUploadStatusListener != null) {
				mUploadStatusListener.onError(new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NETWORK_UNAVAILABLE), null);
			}

			final ArrayList<UploadStatus> uploadStatus = new ArrayList<UploadStatus>();

			// Each queued file is reported as failed. The queue is left as it is, and the next
			// batch clears it because no upload is in progress.
			final Iterator<File> fileIterator = mFileQueueToUpload.iterator();
			while (fileIterator.hasNext()) {
				final File file = fileIterator.next();
				uploadStatus.add(new UploadStatus(file, UploadStatus.STATUS_FAILED));
			}

			if (mUploadStatusListener != null) {
				mUploadStatusListener.onComplete(uploadStatus);
			}
			return;
		}

		startService();
	}

	/**
	 * Returns false for a null file or a file with no extension, as given by
	 * WagPrintService.getExtention; otherwise the extension must match one entry of
	 * sSupportImageFormats.
	 */
	private boolean isSupportUploadImageFormat(final File fileToUpload) {

		boolean status = false;

		if (fileToUpload != null){

			String fileExtension = WagPrintService.getExtention(fileToUpload);

			if (!(TextUtils.isEmpty(fileExtension))) {

				for (int imageIndex = 0; imageIndex < sSupportImageFormats.length; imageIndex++) {
					if (sSupportImageFormats[imageIndex]
							.equalsIgnoreCase(fileExtension)) {
						status = true;
						break;
					}
				}
			}
		}

		return status;
	}

	private void loadAuthUrl(final EnvironmentType environmentType) {

		switch (environmentType) {
		case DEVELOPMENT:
			mHtml5CheckOutService.setAuthUrl(STAG_WAG_URL);
			break;

		case PRODUCTION:
			mHtml5CheckOutService.setAuthUrl(PROD_WAG_URL);
			break;
		}
	}

	@Override
	public void deleteImages(final ArrayList<File> filesToDelete) throws WagCheckoutContextException {

		synchronized (sSyncObj) {
			if (!mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
			}

			final ArrayList<String> localCartFileList = mLocalCart.getImages();
			final List<String> notDeletedFileList = new ArrayList<String>();

			for (final File file : filesToDelete) {
				if (localCartFileList.contains(file.getAbsolutePath())) {

					mLocalCart.deleteFile(file.getAbsolutePath());
					mUploadedCount--;
					continue;
				}

				notDeletedFileList.add(file.getAbsolutePath());
			}

			if (!notDeletedFileList.isEmpty()) {
				// Files not yet in the cart go to the service only while it is connected and a queue
				// holds files, so pending uploads can be dropped there.
				if (mIImageUploadService != null && mFileQueueToUpload != null && mFileQueueToUpload.size() > 0) {

					try {
						mIImageUploadService.deleteImages(notDeletedFileList);

					} catch (RemoteException e) {
					}
				}
			}
		}
	}

	@Override
	public LocalCart getLocalCart() throws WagCheckoutContextException{

		synchronized (sSyncObj) {
			if (mLocalCart == null) {
				return null;
			}

			return mLocalCart;
		}
	}

	@Override
	public RemoteCart postCart(final Location location)
			throws WagCheckoutContextException {
		return postCart(location, null);
	}

	/**
	 * True only when the server answered with error code "1007" and the cart still allows another
	 * authentication attempt.
	 */
	private boolean hasReauthenticate(RemoteCart remoteCart) {
		if (remoteCart != null) {
			String errorCode = remoteCart.getErrorCode();
			if (errorCode != null) {
				if (errorCode.equalsIgnoreCase("1007")) {
					if (mLocalCart.canRetryAuthenticate()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Registers a listener that does nothing so that the best enabled provider starts updating,
	 * then returns that provider's last known fix, which can still be null. Any exception, such as
	 * a SecurityException when location permission is missing, makes the method return null.
	 */
	public Location getCurrentLocation() {
		LocationManager locationManager;
		String bestProvider;
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null)
				return null;

			Criteria criteria = new Criteria();
			// The true flag limits the choice to enabled providers.
			bestProvider = locationManager.getBestProvider(criteria, true);

			LocationListener locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status,Bundle extras){}

				@Override
				public void onProviderEnabled(String provider){}

				@Override
				public void onProviderDisabled(String provider) {}

				@Override
				public void onLocationChanged(Location loc) {}
			};

			locationManager.requestLocationUpdates(bestProvider, 0,0, locationListener);
		} catch (Exception e) {
			return null;
		}

		return locationManager.getLastKnownLocation(bestProvider);
	}

	/**
	 * The service is started and then bound with flags 0, without BIND_AUTO_CREATE. The explicit
	 * start is therefore what creates the service, and the bind only attaches to it. Nothing
	 * happens when a service is already bound.
	 */
	private void startService() {
		synchronized (sSyncObj) {
			if (mIImageUploadService == null) {
				try {
					mContext.startService(WagPrintService
							.getLaunchIntent(mContext));

				} catch (final Exception ignored) {
					ignored.printStackTrace();
				}
				mContext.bindService(
						WagPrintService.getLaunchIntent(mContext),
						mUploaderServiceConn, 0);
			}
		}
	}

	/**
	 * The binder is cast directly to IImageUploadService, so the service has to run in this
	 * process and return that object from onBind.
	 */
	private ServiceConnection mUploaderServiceConn = new ServiceConnection() {

		public void onServiceDisconnected(final ComponentName name) {
			synchronized (sSyncObj) {
				mIImageUploadService = null;
				mIsUploadInProgress = false;
			}
		}

		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			synchronized (sSyncObj) {
				mIImageUploadService = (IImageUploadService) service;

				// The batch counts as running from the moment the service connects; uploadImages
				// refuses new files from then on.
				mIsUploadInProgress = true;

				try {

					mIImageUploadService
					.registerUploadProgressListener(mIUploadProgressListener);
					mIImageUploadService
					.registerUploadStatusListener(mIUploadStatusListener);
					// Paths are sent in queue order, which is the order the files passed
					// validation.
					final List<String> filePathList = new ArrayList<String>();
					Iterator<File> iterator = mFileQueueToUpload.iterator();
					while (iterator.hasNext()) {
						File file = iterator.next();
						filePathList.add(file.getAbsolutePath());
					}

					// The environment goes over as WagPrintService's integer code, because the
					// service takes an int and not the enum.
					mIImageUploadService.uploadImages(filePathList,
							mapEnvironment(mEnvironmentType));

				} catch (final RemoteException ignored) {
					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_START_UPLOAD_SERVICE), null);
					}
				}
			}
		}

	};

	/**
	 * Forwards each progress report to the caller's listener, turning the path back into a File;
	 * no lock is taken.
	 */
	IUploadProgressListener.Stub mIUploadProgressListener = new IUploadProgressListener.Stub() {
		@Override
		public void onProgress(final double percentage, final String filePath)
				throws RemoteException {
			if (mUploadProgressListener != null) {

				mUploadProgressListener.onProgress(percentage, new File(filePath));
			}
		}
	};

	IUploadStatusListener.Stub mIUploadStatusListener = new IUploadStatusListener.Stub() {

		// A null URL counts as a failed upload. Otherwise the path is added to the cart with the
		// trimmed URL, the upload count grows by one, and the file's status becomes uploaded.
		@Override
		public void onSuccess(final String url, final String filePath)
				throws RemoteException {

			synchronized (sSyncObj) {
				if (url != null) {
					mLocalCart.addToLocalCart(filePath, url.trim());
					mUploadedCount++;
					final File file = new File(filePath);
					if (mUploadStatusListener != null) {

						mUploadStatusListener.onSuccess(file);
					}

					if (mListUploadStatusMap.containsKey(filePath)) {
						mListUploadStatusMap.get(filePath).setStatusCode(UploadStatus.STATUS_UPLOADED);
					}

				} else {
					if (mUploadStatusListener != null){

						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED), new File(filePath));
					}
				}
			}
		}

		@Override
		public void onError(final int errorCode, final String filePath)
				throws RemoteException {

			// A null path means an error that concerns the whole batch instead of a single file.
			if(filePath == null){

				if (mUploadStatusListener != null) {

					// For ERROR_AWS_SERVICE the batch is closed from here: every file not yet
					// uploaded is marked failed, and onComplete receives every status. With three
					// files of which one has been uploaded, the list holds one uploaded status and
					// two failed ones.
					if (errorCode == WagPrintService.AWSServiceException.ERROR_AWS_SERVICE) {
						if (mUploadStatusListener != null) {

							ArrayList<UploadStatus> list = new ArrayList<UploadStatus>();
							if(mListUploadStatusMap!=null)
							{
								Iterator<String> iterator =mListUploadStatusMap.keySet().iterator();
								while (iterator.hasNext()) {
									String key = iterator.next();
									UploadStatus currentStatus = mListUploadStatusMap.get(key);
									if(currentStatus.getStatusCode() != UploadStatus.STATUS_UPLOADED )
										currentStatus.setStatusCode(UploadStatus.STATUS_FAILED);
									list.add(currentStatus);
								}
							}

							mUploadStatusListener.onComplete(list);
						}
					} else if (errorCode == WagPrintService.AWSServiceException.ERROR_FILE_CANCELED){
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_CANCELED), null);  

					} else{
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED), null);
					}
				}

			}else{
				File file = new File(filePath);
				if (mUploadStatusListener != null) {

					// A cancel code is reported as ERR_CODE_UPLOAD_CANCELED and any other code as
					// ERR_CODE_UPLOAD_FAILED, with the file attached.
					if (errorCode == WagPrintService.AWSServiceException.ERROR_FILE_CANCELED){
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_CANCELED), file);   

					} else{
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED), file);
					}
				}

				// The file's status changes even when no listener is set, so the final onComplete
				// list includes it.
				if (mListUploadStatusMap.containsKey(filePath)) {
					mListUploadStatusMap.get(filePath).setStatusCode(UploadStatus.STATUS_FAILED);
				}

			}
		}

		@Override
		public void onComplete() throws RemoteException {
			synchronized (sSyncObj) {


				// A bound service is asked to destroy itself and is unbound. An unbound one is
				// stopped through its launch intent.
				if (mIImageUploadService != null) {
					// The service's own destroy is called before the unbind.
					mIImageUploadService.destroy();
					mContext.unbindService(mUploaderServiceConn);

				} else {
					mContext.stopService(WagPrintService
							.getLaunchIntent(mContext));
				}

				// The batch is over whether or not a status listener is set.
				mIImageUploadService = null;
				mIsUploadInProgress = false;
				if (mUploadStatusListener != null) {

					// The queue is emptied and the report built only when a listener is set; the
					// status list carries every file of the batch with its final status.
					mFileQueueToUpload.clear();

					ArrayList<UploadStatus> tempUploadStatusList = new ArrayList<UploadStatus>();
					if(mListUploadStatusMap!=null)
					{
						Iterator<String> iterator =mListUploadStatusMap.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							tempUploadStatusList.add(mListUploadStatusMap.get(key));
						}
					}

					mUploadStatusListener.onComplete(tempUploadStatusList);


				}
			}
		}

		@Override
		public void onCanceled() throws RemoteException {

			if (mUploadStatusListener != null) {

				mFileQueueToUpload.clear();
				mUploadStatusListener.onCancelUpload();
			}	
		}
	};

	/**
	 * Any value other than PRODUCTION maps to WagPrintService.DEVELOPMENT.
	 */
	private static int mapEnvironment(EnvironmentType environmentType) {

		int environment = WagPrintService.DEVELOPMENT;
		if (environmentType == EnvironmentType.PRODUCTION) {
			environment = WagPrintService.PRODUCTION;
		}

		return environment;
	}

	@Override
	public void cancelUploads() throws WagCheckoutContextException {
		try{
			synchronized (sSyncObj) {

				if (!mIsContextInitialized) {
					throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
				}

				if (mIImageUploadService == null) {
					mContext.stopService(WagPrintService.getLaunchIntent(mContext));

					if (mFileQueueToUpload != null) {
						mFileQueueToUpload.clear();
					}

					if (mUploadStatusListener != null) {
						mUploadStatusListener.onCancelUpload();
					}

					mIsUploadInProgress = false;	
				} else {
					mIImageUploadService.cancelUpload();
				}
			}
		}catch(RemoteException ignored){}
	}

	/**
	 * Network counts as available when the active network is connected or connecting and airplane
	 * mode is off.
	 */
	private boolean hasNetworkCoverage() {

		if (!isInternetAvailable(mContext) || isAirplaneModeOn(mContext)) {
			return false;
		}

		return true;
	}

	private boolean isAirplaneModeOn(Context ctx) {
		// A missing setting defaults to 0, which reads as airplane mode off.
		return Settings.System.getInt(ctx.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Any exception, as well as a missing manager or no active network, gives false.
	 */
	private boolean isInternetAvailable(Context ctx) {
		boolean lRetVal = false;

		try {
			ConnectivityManager lConnectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (lConnectivityManager != null) {
				NetworkInfo lNetInfo = lConnectivityManager
						.getActiveNetworkInfo();
				if (lNetInfo != null) {
					lRetVal = lNetInfo.isConnectedOrConnecting();
				}
			}
		} catch (Exception e) {
		}
		return lRetVal;
	}

	@Override
	public void addRemoteImageUrls(final ArrayList<String> imageUrls)  {

		synchronized (sSyncObj) {

			if (!mIsContextInitialized) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED), null);
				}
				return;
			}

			if (imageUrls == null) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE), null);
				}

				return;
			}

			if (imageUrls.size() == 0) {

				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_FILE), null);
				}

				return;
			}

			if (mUploadedCount > mUploadLimit) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT), null);
				}
				return;
			}

			for (String imageUrl : imageUrls) {

				try {

					URL lImageUrl = new URL(imageUrl);
					URLEncoder.encode(lImageUrl.toString(), "UTF-8");
					String protocol = lImageUrl.getProtocol();
					if (TextUtils.isEmpty(protocol)
							|| !(protocol.equalsIgnoreCase("http") || protocol
									.equalsIgnoreCase("https"))) {

						if (mUploadStatusListener != null) {
							mUploadStatusListener.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE_URL), null);
						}

						continue;
					}

					// Only an added URL is counted. Example: limit 2, count 1: the first URL passes
					// (1 < 2, count 2), the next is refused (2 < 2) and the remaining URLs are dropped.
					if (mUploadedCount < mUploadLimit) {
						mLocalCart.addToLocalCart(imageUrl, imageUrl);
						mUploadedCount++;

					} else {

						if (mUploadStatusListener != null) {
							mUploadStatusListener.onError(
									new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT), null);
						}
						// A return, not a continue, so the URLs after this one are neither added
						// nor reported.
						return;
					}

				} catch (final MalformedURLException e) {

					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE_URL), null);
					}

				} catch (final UnsupportedEncodingException ignore) {

					if (mUploadStatusListener != null) {
						mUploadStatusListener.onError(
								new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE_URL), null);
					}
				}
			}
		}

	}

	@Override
	public void removeImages(final ArrayList<String> imageUrls)  {
		synchronized (sSyncObj) {

			if (!mIsContextInitialized) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(
							new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED), null);
				}
				return;
			}

			if (imageUrls == null) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_INVALID_IMAGE), null);
				}
				return;
			}

			if (imageUrls.size() == 0) {
				if (mUploadStatusListener != null) {
					mUploadStatusListener.onError(new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_FILE), null);
				}
				return;
			}

			final ArrayList<String> localCartFileList = mLocalCart.getImages();
			for (String imageUrl : imageUrls) {
				if (localCartFileList.contains(imageUrl)) {
					mLocalCart.deleteFile(imageUrl);
					mUploadedCount--;
				}
			}
		}
	}

	@Override
	public void setProductGroupId(String productgroupId) {
		// Can change after init; the next postCart sends the new value.
		synchronized (sSyncObj) {
			mProdGroupId = productgroupId;
		}

	}

	@Override
	public String getProductGroupId() {
		synchronized (sSyncObj) {
			return mProdGroupId;
		}

	}

	@Override
	public void setPublisherId(String publisherId) {
		synchronized (sSyncObj) {
			mPublisherId = publisherId;
		}
	}

	@Override
	public String getPublisherId() {
		synchronized (sSyncObj) {
			return mPublisherId;
		}
	}

	@Override
	public String getSDKVersion() {
		return Constants.SDK_VERSION;
	}

	@Override
	public synchronized void setDeviceInfo(String deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	@Override
	public RemoteCart postCart(Location location, String preferredStore)
			throws WagCheckoutContextException {

		String deviceInfo = getDeviceInfo();
		synchronized (sSyncObj) {

			if (!mIsContextInitialized) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);
			}

			// A missing, null or empty image map gives ERR_CODE_EMPTY_CART before any network
			// call.
			if (mLocalCart == null || mLocalCart.getLocalCartImageMap() == null || mLocalCart.getLocalCartImageMap().size() <= 0) {
				throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_EMPTY_CART);
			}

			RemoteCart remoteCart = null;			
			try {

				// Falls back to the device's last known location, which can still be null and is
				// then passed on as null.
				if (location == null) {
					location = getCurrentLocation();
				}

				remoteCart = mHtml5CheckOutService.checkoutCart(mLocalCart,
						mCustomerInfo, mPublisherId, mProdGroupId,
						mLocalCart.getLocalCartImageMap(), location, preferredStore, deviceInfo);

				if (hasReauthenticate(remoteCart)) {
					// Session expired: authenticate again and retry the checkout once

					final LocalCartImpl localCartModel = findUrl();

					if (localCartModel != null) {
						if (localCartModel.mErrorCode != null && localCartModel.mErrorCode.length() == 0) {
							// Only the session fields are copied into the existing cart, so its
							// images and URLs stay in place for the retry.
							mLocalCart.mLandingUrl = localCartModel.mLandingUrl;
							mLocalCart.mSecretKey = localCartModel.mSecretKey;
							mLocalCart.mTemplate = localCartModel.mTemplate;
							mLocalCart.mToken = localCartModel.mToken;

							remoteCart = mHtml5CheckOutService.checkoutCart(mLocalCart, mCustomerInfo,
									mPublisherId, mProdGroupId, mLocalCart.getLocalCartImageMap(), 
									location, preferredStore, deviceInfo);
						}
					}
				}

			}catch (final SignatureException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (final JSONException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (final HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_HTTP);
			} catch (final Exception e) {
				throw new WagCheckoutContextException(e, WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}

			return remoteCart;
		}

	}

	/**
	 * Cached after the first call. The value is the device label, a comma and the release string
	 * from Build.VERSION.RELEASE, for example "Android,<release>".
	 */
	private synchronized String getDeviceInfo() {

		if (!(TextUtils.isEmpty(mDeviceInfo))) {
			return mDeviceInfo;
		}

		mDeviceInfo = getDeviceName() + "," + Build.VERSION.RELEASE;
		return mDeviceInfo;
	}

	/**
	 * Diagonal in inches = sqrt((width/xdpi)² + (height/ydpi)²). Example: 1080x1920 pixels at 420
	 * dpi gives 2.571 and 4.571 inches, squares 6.61 and 20.90, and a diagonal of about 5.25, so
	 * the label is "Android".
	 */
	private String getDeviceName() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final int width = display.getWidth();
		final int height = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double x = Math.pow(width / dm.xdpi, 2);
		double y = Math.pow(height / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		return screenInches >= 6.0 ? ANDROID_TABLET : ANDROID_MOBILE;
	}

	@Override
	public void setCouponCode(String couponCode) {
		synchronized (sSyncObj) {
			// Stored in a static field, so the code stays set after destroy and applies to any
			// later instance.
			sCouponCode = couponCode;
		}
	}

	@Override
	public String getCouponCode() {
		synchronized (sSyncObj) {
			return sCouponCode;
		}
	}

	@Override
	public void setAffNotes(String affNotes) {
		synchronized (sSyncObj) {
			sAffNotes = affNotes;
		}
	}

	@Override
	public String getAffNotes() {
		synchronized (sSyncObj) {
			return sAffNotes;
		}
	}

}
