package com.calberel.quickprint.sdk.core;

/**
 * Status callbacks that WagPrintService sends to the context: per file, at the end and on cancel.
 */
interface IUploadStatusListener {
	void onSuccess(String url, String filePath);
	void onError(int errorCode, String filePath);
	void onComplete();
	void onCanceled();
}
