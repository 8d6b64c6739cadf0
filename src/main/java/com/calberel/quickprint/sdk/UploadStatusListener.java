package com.calberel.quickprint.sdk;

import java.io.File;
import java.util.ArrayList;

/**
 * Developers can implement this interface to give access the changes to the cart in SDK.
 */
public interface UploadStatusListener {

	/**
	 * This callback method is invoked when SDK completes each file upload.
	 * This does not indicate whether other files were uploaded successfully or not.
	 * 
	 * @param file which is successfully uploaded
	 */
	void onSuccess(File file);

	/**
	 * This callback method indicates SDK failed to upload a file.
	 * 
	 * @param e
	 * @param file
	 */
	void onError(WagCheckoutContextException e, File file);

	/**
	 * This callback method is invoked when SDK completes the entire upload activity.
	 * 
	 * @param uploadList
	 */
	void onComplete(ArrayList<UploadStatus> uploadList);

	/**
	 * This callback method is invoked when cancelUpload is successful.
	 */
	void onCancelUpload();
}
