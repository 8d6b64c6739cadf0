/*
 * Runs a bound Android service that uploads a client's list of image files, one at a time, to an
 * S3 bucket. It reports to remote listeners each file's progress, success with a presigned read
 * URL, errors, cancellation and completion. A client calls uploadImages, which fills the shared
 * queue, loads credentials from GlobalCache and starts a bucket check; a passing check calls
 * uploadBatch. uploadBatch starts an ImageUploadTask for the head of the queue, and that task's
 * onPostExecute or onCancelled removes the head and calls uploadBatch again, so the chain runs
 * until the queue is empty. Each file may first be recompressed to JPEG, and success is reported
 * only after its read URL is fetched, with one retry before an error is reported.
 */
package com.calberel.quickprint.sdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.calberel.quickprint.sdk.util.AsyncTask;
import com.calberel.quickprint.sdk.util.GlobalCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WagPrintService extends Service {

	/**
	 * One lock shared by every broadcast method, because a RemoteCallbackList throws if
	 * beginBroadcast is called while a broadcast on it is still open, and progress can arrive from
	 * the upload's threads while status comes from task callbacks.
	 */
	private static final Object			sBroadcastSyncObj		= new Object();

	/**
	 * Fourteen days in hours; the read URL therefore expires 336 * 3600 * 1000 = 1,209,600,000 ms
	 * after it is signed.
	 */
	private static final long			UPLOAD_CONTENT_EXPIRY_HOURS	= 14 * 24;

	/**
	 * Upper bound on the length of a generated object key, enforced by getAwsUploadFileKey.
	 */
	private static final int			MAX_AWS_UPLOAD_KEY_LENGHT	= 72;

	/**
	 * Values of the environment argument passed to uploadImages.
	 */
	public static final int				DEVELOPMENT			= 0;
	public static final int				PRODUCTION			= 1;

	/**
	 * Set by loadAmazonCrendential before any S3 client is built; the write pair serves uploads
	 * and the bucket check, the read pair only signs read URLs.
	 */
	private static String				sAwsWriteAccesskey		= "";
	private static String				sAwsWriteSecretKey		= "";
	private static String				sAwsReadAccessKeyId		= "";
	private static String				sAwsReadSecretKey		= "";
	private static String				sAwsBucket			= "";

	final RemoteCallbackList<IUploadProgressListener>	mUploadProgressListeners	= new RemoteCallbackList<IUploadProgressListener>();
	final RemoteCallbackList<IUploadStatusListener>		mUploadStatusListeners		= new RemoteCallbackList<IUploadStatusListener>();

	/**
	 * Files still to upload; the head is the file being uploaded and stays there until its task
	 * ends, so retries and deleteImages can still see it.
	 */
	private ConcurrentLinkedQueue<File>	mUploadQueue		= new ConcurrentLinkedQueue<File>();
	private TransferManager				mTransferManager;
	private ImageUploadTask				mImageUploadTask;
	private Upload						mUpload;
	private String						mUUID;
	/**
	 * When true, getJPGConvertedImage returns null and every file is uploaded unchanged.
	 */
	public static boolean				disableImageCompression	= false;
	private AmazonS3Client				mS3ClientRead;
	/**
	 * Code and path of the last file that failed for good; uploadBatch reports them again before
	 * completion, and any later success resets them.
	 */
	int									mErrorCode			= 0;
	String								mErrorFilePath		= null;
	/**
	 * Static, so shared by all instances: true means the next failure is a first attempt and will
	 * be retried, false means the current attempt is already the retry.
	 */
	private static boolean				isImageUploadRetry	= true;
	/**
	 * Read URL kept from a failed first attempt, used as the result if the retry fails without
	 * producing one.
	 */
	private String						mFirstReadUrl;

	/**
	 * Uploads one file on a background thread, then advances the queue in its callbacks; the
	 * background result is null on success, or the error it also stores in mError.
	 */
	private class ImageUploadTask extends AsyncTask<Void, Void, AWSServiceException> {

		private static final String		WALGREEN_DIR	= ".quickprint";
		private static final String		TEMP_JPG		= "tempjpg.jpg";

		private final File				mUploadingFile;
		private String					mKey;
		private String					mExtention;
		private ProgressListener		mProgressListener;
		/**
		 * Set only after the transfer finished and a URL was signed; onPostExecute treats a
		 * non-null value as a file that reached the bucket.
		 */
		private String					mReadUrl;
		private AWSServiceException		mError;

		public ImageUploadTask(File uploadingFile) {
			mUploadingFile = uploadingFile;

		}

		@Override
		protected AWSServiceException doInBackground(Void... params) {
			mError = null;
			mReadUrl = null;
			try {

				// A null, missing or zero-length file fails at once with
				// ERROR_FILE_DOES_NOT_EXSITS.
				if (exists(mUploadingFile)) {
					mExtention = getExtention(mUploadingFile);

					// A PNG gets a .jpg key because the usual path re-encodes it as JPEG.
					boolean isPng = isPngImage(mUploadingFile);
					if (isPng) {
						mExtention = "jpg";
					}

					// The key source joins the service UUID, a random long and the file name, so
					// repeated uploads of the same file get distinct keys; a source ending
					// "-a.png" becomes a key ending "-a.jpg".
					mKey = getAwsUploadFileKey(
							(mUUID + new Random().nextLong() + "-" + mUploadingFile.getName()).trim(), mExtention, isPng);

					// Built lazily because shutdownTransferManager clears the field after a
					// cancel; the bucket check usually creates it first.
					if (mTransferManager == null) {
						AmazonS3Client s3ClientWrite = new AmazonS3Client(new BasicAWSCredentials(
								sAwsWriteAccesskey, sAwsWriteSecretKey));

						mTransferManager = new TransferManager(s3ClientWrite);
					}

					// Every file, not only PNGs, goes through the JPEG re-encode; a null or empty
					// result means the original is sent.
					File jpgConvertFile = getJPGConvertedImage(mUploadingFile.getAbsolutePath());

					if (jpgConvertFile != null && jpgConvertFile.length() > 0) {
						mUpload = mTransferManager.upload(sAwsBucket, mKey, jpgConvertFile);
					}
					else {

						if (isPng) {
							// An unconverted PNG keeps its own extension and content type.
							mExtention = getExtention(mUploadingFile);
							mKey = mKey.substring(0, mKey.lastIndexOf(".") + 1) + mExtention;
						}
						// A stream upload needs its length and type set in the metadata up front;
						// the type follows isPng, so any non-PNG original is labelled image/jpeg.
						FileInputStream fileInputStream = new FileInputStream(mUploadingFile);
						ObjectMetadata objectMetadata = new ObjectMetadata();
						objectMetadata.setContentLength(mUploadingFile.length());
						objectMetadata.setContentType(isPng ? "image/png" : "image/jpeg");
						mUpload = mTransferManager.upload(sAwsBucket, mKey, fileInputStream, objectMetadata);
					}

					// On each transfer event, sends this file's cumulative percentage to all
					// progress listeners.
					mProgressListener = new ProgressListener() {

						@Override
						public void progressChanged(ProgressEvent progressEvent) {
							if (mUpload != null && mUploadingFile != null) {
								sendUploadProgress(mUpload.getProgress().getPercentTransfered(),
										mUploadingFile.getAbsolutePath());
							}

						}
					};
					mUpload.addProgressListener(mProgressListener);
					// Blocks this background thread until the transfer ends; a failed transfer
					// throws and is mapped by the catch blocks below.
					mUpload.waitForUploadResult();
					// The temp JPEG is deleted once uploaded, since the next task writes to the
					// same file name.
					if (jpgConvertFile != null) {
						jpgConvertFile.delete();
						jpgConvertFile = null;
					}
					if (isCancelled()) {
						return mError = new AWSServiceException(AWSServiceException.ERROR_AWS_SERVICE_CANCELED);
					}

					// The read URL's content type comes from the stored extension, so a converted
					// PNG is served as image/jpeg.
					if (!TextUtils.isEmpty(mExtention)) {
						String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExtention);

						mReadUrl = readUploadedImagesUrl(mKey, contentType).toString();
						// Counts as done only if a GET on the signed URL answers 200; otherwise
						// the file is reported missing, but mReadUrl stays set.
						if (ping(mReadUrl)) {
							return mError = null;
						}
						else {
							return mError = new AWSServiceException(AWSServiceException.ERROR_FILE_DOES_NOT_EXSITS);
						}

					}
				}
				else {
					return mError = new AWSServiceException(AWSServiceException.ERROR_FILE_DOES_NOT_EXSITS);
				}

				// Reached only when the extension is empty, so no content type could be chosen for
				// the read URL.
				return mError = new AWSServiceException(AWSServiceException.ERROR_IN_PROPERTIES_FILE);
			}
			catch (AmazonServiceException e) {
				return mError = new AWSServiceException(AWSServiceException.ERROR_AWS_SERVICE);
			}
			catch (AmazonClientException e) {
				return mError = new AWSServiceException(AWSServiceException.ERROR_AWS_SERVICE);
			}
			catch (Exception e) {
				return mError = new AWSServiceException(AWSServiceException.ERROR_UNKNOWN);
			}
		}

		/**
		 * True when the platform maps the file's extension to image/png; an unknown extension
		 * gives null and so false.
		 */
		private boolean isPngImage(File uploadFile) {
			String contentTypeTemp = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtention(uploadFile));
			if (contentTypeTemp == null) {
				return false;
			}
			return contentTypeTemp.equalsIgnoreCase("image/png");
		}

		/**
		 * Re-encodes the image as JPEG into one fixed temp file and returns it only if it is
		 * smaller than the original; null tells the caller to upload the original.
		 */
		protected File getJPGConvertedImage(String filePath) {
			Bitmap bmp = null;
			Bitmap newBmp = null;
			OutputStream fOut = null;
			File newFile = null;
			long originalfileSize = new File(filePath).length();

			try {
				// decodeFile returns null for an unreadable image; the next line then throws and
				// the generic catch yields null.
				bmp = BitmapFactory.decodeFile(filePath);
				Bitmap.Config config = Bitmap.Config.ARGB_8888;
				newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), config);
				Canvas canvas = new Canvas(newBmp);
				// Drawing onto a white canvas first turns transparent areas white, since JPEG
				// stores no alpha.
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bmp, 0, 0, null);

				File dir = new File(Environment.getExternalStorageDirectory() + "/" + WALGREEN_DIR);

				if (!dir.exists()) dir.mkdir();

				newFile = new File(dir, TEMP_JPG);

				fOut = new FileOutputStream(newFile);

				// The stream is opened before this check; returning null here still closes it in
				// finally.
				if (disableImageCompression) {
					return null;
				}
				else {
					newBmp.compress(Bitmap.CompressFormat.JPEG, 30, fOut);
					int compression = 20;
					int count = 0;
					// Quality starts at 30 and, while the result is at least 70% of the original
					// size, drops to 20, 15 and then 10, three retries at most; a 1,000,000-byte
					// original stops early once under 700,000 bytes.
					while (newFile.length() >= originalfileSize * 0.7) {
						if (count < 3) {
							// Each try replaces the file, at a lower quality than the last.
							fOut.close();
							fOut = new FileOutputStream(newFile);
							newBmp.compress(Bitmap.CompressFormat.JPEG, compression, fOut);
							compression -= 5;
							count++;
						}
						else {
							break;
						}
					}
					// After the last try the result must at least be smaller than the original, or
					// the original is uploaded instead.
					if (newFile.length() >= originalfileSize) {
						return null;
					}
					return newFile;
				}
			}
			catch (FileNotFoundException e) {
				// Any failure, including running out of memory on a large bitmap, yields null, so
				// the caller falls back to the original file.
				newFile = null;
			}
			catch (OutOfMemoryError e) {
				newFile = null;
			}
			catch (Exception e) {
				newFile = null;
			}

			finally {
				// Both bitmaps are recycled on every path to free their pixel memory before the
				// next file is processed.
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
				if (newBmp != null) {
					newBmp.recycle();
					newBmp = null;
				}
				if (fOut != null) {
					try {
						fOut.close();
					}
					catch (IOException e) {
					}
					fOut = null;
				}
			}
			return newFile;
		}

		@Override
		protected void onPostExecute(AWSServiceException error) {
			// Lifts all StrictMode checks for the thread running this callback before it
			// broadcasts and starts the next task.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// On success, clears the retry flag and any stored error, reports the URL for the head
			// file, removes that file, then starts the next.
			if (error == null && mReadUrl != null) {
				isImageUploadRetry = true;
				if (mUploadQueue != null && !mUploadQueue.isEmpty() && mReadUrl != null) {
					mErrorCode = 0;
					mErrorFilePath = null;
					sendUploadSuccessStatus(mReadUrl, mUploadQueue.poll().getAbsolutePath());
				}

				uploadBatch();
				return;
			}

			// A first failure sets the flag to false and keeps the head, so uploadBatch uploads
			// the same file again; a second failure resets the flag and removes the head,
			// reporting success if either attempt produced a read URL, and the error otherwise.
			if (mError != null) {
				if (isImageUploadRetry) {
					isImageUploadRetry = false;

					mFirstReadUrl = mReadUrl;
				}
				else {
					isImageUploadRetry = true;

					if (mUploadingFile != null) {

						if (mReadUrl != null && !mReadUrl.isEmpty()) {

							sendUploadSuccessStatus(mReadUrl, mUploadQueue.poll().getAbsolutePath());

						}
						else if (mFirstReadUrl != null && !mFirstReadUrl.isEmpty()) {
							sendUploadSuccessStatus(mFirstReadUrl, mUploadQueue.poll().getAbsolutePath());
							mFirstReadUrl = null;
						}

						else {
							// The error is broadcast now and also kept, so uploadBatch can repeat
							// it before completion.
							mErrorCode = error.getErrorCode();
							mErrorFilePath = mUploadingFile.getAbsolutePath();
							sendUploadErrorStatus(mErrorCode, mErrorFilePath);
							mUploadQueue.poll();
						}

					}
				}

				uploadBatch();
				return;
			}
		}

		@Override
		protected void onCancelled() {
			// Drops the transfer manager, then removes the cancelled head; the chain continues
			// only if a file was removed, so after cancelUpload has cleared the queue nothing more
			// starts.
			shutdownTransferManager();

			// Delete file from the upload queue
			if (mUploadQueue.poll() != null) {
				uploadBatch();
			}
		}

		public File getUploadingImage() {
			return mUploadingFile;
		}

	}

	/**
	 * Starts a task for the head without removing it; with an empty queue, reports any stored
	 * error, then completion. Example: for files A and B where both attempts at B throw, listeners
	 * get success for A, the error for B, that error again, then onComplete.
	 */
	private void uploadBatch() {
		if (mUploadQueue != null && !mUploadQueue.isEmpty()) {
			mImageUploadTask = new ImageUploadTask(mUploadQueue.peek());
			mImageUploadTask.execute();
			return;
		}

		if (mErrorCode != 0) {
			sendUploadErrorStatus(mErrorCode, mErrorFilePath);
		}

		sendUploadCompleteStatus();
	}

	/**
	 * Signs a GET URL for the key with the read credentials, expiring UPLOAD_CONTENT_EXPIRY_HOURS
	 * from now, and asks S3 to serve it with the given content type.
	 */
	private URL readUploadedImagesUrl(String key, String contentType) throws AmazonClientException {
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType(contentType);
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(sAwsBucket, key);
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + UPLOAD_CONTENT_EXPIRY_HOURS * 3600 * 1000l));
		urlRequest.setResponseHeaders(override);

		if (mS3ClientRead == null) {
			mS3ClientRead = new AmazonS3Client(new BasicAWSCredentials(sAwsReadAccessKeyId, sAwsReadSecretKey));
		}

		return mS3ClientRead.generatePresignedUrl(urlRequest);
	}

	/**
	 * True only for a 200 answer; any IO failure, including a malformed URL, gives false, and the
	 * connection is closed on every path.
	 */
	private boolean ping(String readUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(readUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (IOException exception) {
			return false;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Short names are kept, except PNGs, whose text after the last dot is replaced by extension.
	 * Longer names keep the first 72 - extension length - 1 characters before the last dot and
	 * then add "." and extension, so with "jpg" the base is 68 characters and the key exactly 72.
	 */
	private static String getAwsUploadFileKey(String orignalFileName, String extension, boolean isPng) {
		if (orignalFileName == null) {
			return "";
		}
		String key = "";

		if (orignalFileName.trim().length() <= MAX_AWS_UPLOAD_KEY_LENGHT) {
			key = orignalFileName;
			if (isPng) {
				key = orignalFileName.substring(0, orignalFileName.lastIndexOf("."));
				// For "x-a.png" (7 characters) and "jpg", the base "x-a" is cut to 7 - 3 - 1 = 3
				// characters, giving "x-a.jpg"; the cut relies on the old and new extensions
				// having the same length.
				key = key.substring(0, orignalFileName.trim().length() - extension.length() - 1);
				key = key + "." + extension;
			}
			return key;
		}
		else {
			key = orignalFileName.substring(0, orignalFileName.lastIndexOf("."));
			key = key.substring(0, MAX_AWS_UPLOAD_KEY_LENGHT - extension.length() - 1);
			key = key + "." + extension;
			return key;
		}
	}

	/**
	 * Lowercases the platform's extension; when the platform returns none, for example for names
	 * with characters it rejects, it takes the text after the last dot as written, or the whole
	 * path if there is no dot.
	 */
	public static String getExtention(File f) {
		String path = f.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		if (TextUtils.isEmpty(extension)) {
			return path.substring(path.lastIndexOf(".") + 1, path.length());
		}
		return extension.toLowerCase();
	}

	/**
	 * Copies the bucket and both key pairs from GlobalCache into the static fields that each S3
	 * client built afterwards reads.
	 */
	public static void loadAmazonCrendential(boolean isProduction) {
		GlobalCache objCache = GlobalCache.getInstance();
		sAwsBucket = objCache.getBucketName();
		sAwsWriteAccesskey = objCache.getPutAccessKey();
		sAwsWriteSecretKey = objCache.getPutSecretKey();
		sAwsReadAccessKeyId = objCache.getGetAccessKey();
		sAwsReadSecretKey = objCache.getGetSecretKey();
	}

	private static boolean exists(File uploadingFile) {
		// Null, missing and zero-length files all count as absent.
		if (uploadingFile == null || !uploadingFile.exists() || uploadingFile.length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Runs before each batch: builds fresh write and read clients and starts the chain only if the
	 * bucket exists; any failure is broadcast with a null path, and no onComplete follows.
	 */
	private class AmazonBucketValidationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			try {

				AmazonS3Client s3ClientWrite = new AmazonS3Client(new BasicAWSCredentials(sAwsWriteAccesskey,
						sAwsWriteSecretKey));
				mS3ClientRead = new AmazonS3Client(new BasicAWSCredentials(sAwsReadAccessKeyId, sAwsReadSecretKey));
				if (s3ClientWrite.doesBucketExist(sAwsBucket)) {
					if (mTransferManager == null) {
						mTransferManager = new TransferManager(s3ClientWrite);
					}
					uploadBatch();
				}
				else {
					sendUploadErrorStatus(AWSServiceException.ERROR_NO_BUCKET, null);
				}

			}
			catch (AmazonClientException e) {
				sendUploadErrorStatus(AWSServiceException.ERROR_AWS_SERVICE, null);
			}
			catch (Exception e) {
				sendUploadErrorStatus(AWSServiceException.ERROR_UNKNOWN, null);
			}

			return null;
		}

	}

	public static Intent getLaunchIntent(Context context) {
		Intent i = new Intent();
		i.setClass(context, WagPrintService.class);
		return i;
	}

	/**
	 * Remote interface for bound clients; each method acts on the shared queue, the current task
	 * and the listener lists.
	 */
	private final IImageUploadService.Stub	mBinder	= new IImageUploadService.Stub() {

		@Override
		public void deleteImages(List<String> filePathList) throws RemoteException {
			if (filePathList == null) {
				return;
			}

			if (filePathList.size() == 0) {
				return;
			}

			// A path matching the running upload cancels that task and reports
			// ERROR_FILE_CANCELED, a queued path is removed with ERROR_FILE_REMOVED_FROM_QUEUE,
			// and any other path is ignored; File.equals compares the paths as given.
			for (String filePath : filePathList) {
				File tobeRemoveFile = new File(filePath);
				if (mImageUploadTask != null && mImageUploadTask.getUploadingImage().equals(tobeRemoveFile)) {
					mImageUploadTask.cancel(true);
					mImageUploadTask = null;
					sendUploadErrorStatus(AWSServiceException.ERROR_FILE_CANCELED, tobeRemoveFile.getAbsolutePath());
				}
				else {
					if (mUploadQueue.contains(tobeRemoveFile)) {
						mUploadQueue.remove(tobeRemoveFile);
						sendUploadErrorStatus(AWSServiceException.ERROR_FILE_REMOVED_FROM_QUEUE,
								tobeRemoveFile.getAbsolutePath());
					}
				}
			}
		}

		@Override
		public void destroy() throws RemoteException {
			stopSelf();
		}

		@Override
		public void registerUploadProgressListener(IUploadProgressListener listener) throws RemoteException {
			if (listener != null) {
				mUploadProgressListeners.register(listener);
			}
		}

		@Override
		public void unRegisterUploadProgressListener(IUploadProgressListener listener) throws RemoteException {
			if (listener != null) {
				mUploadProgressListeners.unregister(listener);
			}
		}

		@Override
		public void registerUploadStatusListener(IUploadStatusListener listener) throws RemoteException {
			if (listener != null) {
				mUploadStatusListeners.register(listener);
			}
		}

		@Override
		public void unRegisterUploadStatusListener(IUploadStatusListener listener) throws RemoteException {
			if (listener != null) {
				mUploadStatusListeners.unregister(listener);
			}
		}

		@Override
		public void uploadImages(List<String> filePathList, int environment) throws RemoteException {
			// A new call replaces any pending queue instead of adding to it.
			mUploadQueue.clear();
			for (String filePath : filePathList) {
				mUploadQueue.offer(new File(filePath));
			}

			if (environment == PRODUCTION) {
				loadAmazonCrendential(true);
			}
			else {
				loadAmazonCrendential(false);
			}

			// Uploads begin only after the bucket check on a background thread succeeds.
			new AmazonBucketValidationTask().execute();
		}

		@Override
		public void cancelUpload() throws RemoteException {
			// Clears the queue before cancelling, so onCancelled finds nothing to poll and starts
			// no further task; listeners get onCanceled, then the service stops itself.
			if (mUploadQueue != null) {
				mUploadQueue.clear();
			}

			if (mImageUploadTask != null) {
				mImageUploadTask.cancel(true);
			}

			sendCancelUploadStatus();

			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Per-instance prefix for upload keys.
		mUUID = UUID.randomUUID().toString();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		releaseAllResource();

	}

	/**
	 * Kills both listener lists so no more callbacks reach clients, empties the queue and shuts
	 * down the transfer manager.
	 */
	private void releaseAllResource() {
		if (mUploadProgressListeners != null) {
			mUploadProgressListeners.kill();
		}

		if (mUploadStatusListeners != null) {
			mUploadStatusListeners.kill();
		}

		if (mUploadQueue != null) {
			mUploadQueue.clear();
		}

		shutdownTransferManager();

		if (mImageUploadTask != null) {
			mImageUploadTask = null;
		}

		if (mUpload != null) {
			mUpload = null;
		}

		if (mS3ClientRead != null) {
			mS3ClientRead = null;
		}
	}

	private void shutdownTransferManager() {
		// The manager leaves the field at once, so the next task makes a new one instead of using
		// this one while it shuts down.
		final TransferManager transferManager = mTransferManager;
		mTransferManager = null;
		// shutdownNow runs on its own thread, so the caller, possibly the main thread, does not
		// wait for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (transferManager != null) {
					transferManager.shutdownNow();
				}
			}
		}).start();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every broadcast uses the same pattern under sBroadcastSyncObj: begin, call each live
	 * listener, finish; a listener that throws RemoteException is skipped and the loop goes on.
	 */
	private void sendUploadProgress(double percentage, String file) {
		synchronized (sBroadcastSyncObj) {
			// Broadcast to all clients the new value.
			final int N = mUploadProgressListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					mUploadProgressListeners.getBroadcastItem(i).onProgress(percentage, file);

				}
				catch (RemoteException e) {
					// The RemoteCallbackList will take care of
					// removing
					// the dead object for us.
				}
			}
			mUploadProgressListeners.finishBroadcast();
		}
	}

	/**
	 * url is the presigned read URL and file is the local path that was uploaded.
	 */
	private void sendUploadSuccessStatus(String url, String file) {
		synchronized (sBroadcastSyncObj) {
			// Broadcast to all clients the new value.
			final int N = mUploadStatusListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					mUploadStatusListeners.getBroadcastItem(i).onSuccess(url, file);

				}
				catch (RemoteException e) {
					// The RemoteCallbackList will take care of
					// removing
					// the dead object for us.
				}
			}
			mUploadStatusListeners.finishBroadcast();
		}
	}

	/**
	 * file is null for errors about the whole batch, such as ERROR_NO_BUCKET.
	 */
	private void sendUploadErrorStatus(int errorCode, String file) {
		synchronized (sBroadcastSyncObj) {
			// Broadcast to all clients the new value.
			final int N = mUploadStatusListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					mUploadStatusListeners.getBroadcastItem(i).onError(errorCode, file);

				}
				catch (RemoteException e) {
					// The RemoteCallbackList will take care of
					// removing
					// the dead object for us.
				}
			}
			mUploadStatusListeners.finishBroadcast();
		}
	}

	private void sendCancelUploadStatus() {
		synchronized (sBroadcastSyncObj) {
			// Broadcast to all clients the new value.
			final int N = mUploadStatusListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					mUploadStatusListeners.getBroadcastItem(i).onCanceled();

				}
				catch (RemoteException e) {
					// The RemoteCallbackList will take care of
					// removing
					// the dead object for us.
				}
			}
			mUploadStatusListeners.finishBroadcast();
		}
	}

	/**
	 * Sent once the queue is empty, after any repeated stored error.
	 */
	private void sendUploadCompleteStatus() {
		synchronized (sBroadcastSyncObj) {
			// Broadcast to all clients the new value.
			final int N = mUploadStatusListeners.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {

					mUploadStatusListeners.getBroadcastItem(i).onComplete();

				}
				catch (RemoteException e) {
					// The RemoteCallbackList will take care of
					// removing
					// the dead object for us.
				}
			}
			mUploadStatusListeners.finishBroadcast();
		}
	}

	/**
	 * Holds one of the numeric codes below; it is returned as a value and handed to listeners as
	 * its code, and never thrown here.
	 */
	class AWSServiceException extends Throwable {

		public static final int	ERROR_AWS_SERVICE			= 600;
		public static final int	ERROR_AWS_SERVICE_CANCELED	= 601;
		public static final int	ERROR_FILE_DOES_NOT_EXSITS	= 602;
		public static final int	ERROR_IN_PROPERTIES_FILE	= 603;
		public static final int	ERROR_FILE_CANCELED			= 604;
		public static final int	ERROR_NO_BUCKET				= 605;
		public static final int	ERROR_FILE_REMOVED_FROM_QUEUE	= 606;
		public static final int	ERROR_UNKNOWN				= 666;

		private final int		mErrorCode;

		public AWSServiceException(int code) {
			super("Image upload error!");
			mErrorCode = code;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

	}

}
