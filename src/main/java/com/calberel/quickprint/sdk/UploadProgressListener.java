package com.calberel.quickprint.sdk;

import java.io.File;

/**
 * Developers can implement this interface to follow the upload progress of each file.
 */
public interface UploadProgressListener {

	/**
	 * This callback method is invoked as the upload of a file moves on.
	 * 
	 * @param percentage of the file transferred so far
	 * @param file which is being uploaded
	 */
	void onProgress(double percentage, File file);
}
