package com.calberel.quickprint.sdk.core;

/**
 * Progress callback that WagPrintService sends to the context for the file being uploaded.
 */
interface IUploadProgressListener {
	void onProgress(double percentage, String filePath);
}
