package com.calberel.quickprint.sdk;

import java.io.File;

/**
 * This class gives status of the upload of an image 
 */
public class UploadStatus {

	/**
	 * Status code indicates the image has been uploaded successfully. 
	 */
	public static final int STATUS_UPLOADED = 0;

	/**
	 * The SDK sets STATUS_FAILED when the image failed to upload.
	 */
	public static final int STATUS_FAILED = 1;

	/**
	 * Status code indicates the image is queued for upload.
	 */
	public static final int STATUS_QUEUED = 2;

	/**
	 * The file is fixed at construction; only the status code changes as an upload moves between
	 * queued, uploaded and failed.
	 */
	private final File mFile;
	/**
	 * Any int is stored here; nothing limits it to the three STATUS_ constants.
	 */
	private int mStatusCode;

	/**
	 * Constructor which sets the file and status code
	 * 
	 * @param file
	 * @param statusCode
	 */
	public UploadStatus(File file, int statusCode) {
		mFile = file;
		mStatusCode = statusCode;
	}

	/**
	 * Returns the file this upload status belongs to.
	 * 
	 * @return file object represented by {@link File}
	 */
	public File getFile() {
		return mFile;
	}

	/**
	 * API to determine the status code of a file.
	 * 
	 * @return upload status 
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * API to set the status of a file.
	 * 
	 * @param status
	 */
	public void setStatusCode(int status) {
		mStatusCode = status;
	}

}
